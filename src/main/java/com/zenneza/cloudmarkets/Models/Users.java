/*
 * Holds one account's eight String properties, each with a getter and setter and no checks, so any
 * of them may be null.
 */
package com.zenneza.cloudmarkets.Models;

public class Users
{
    /**
     * Registration writes name, phone, password, country, city and status under these same key
     * names; the tests set profile to values such as Go Driver, which makes the Go dashboard
     * visible.
     */
    private String name, phone, password, country, city, image, profile, status;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getProfile() {
        return profile;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
