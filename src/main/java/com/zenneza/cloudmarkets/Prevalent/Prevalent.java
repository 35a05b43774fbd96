/*
 * One static slot for the signed-in user, null until set.
 */
package com.zenneza.cloudmarkets.Prevalent;

import com.zenneza.cloudmarkets.Models.Users;

public class Prevalent
{
    public static Users currentOnlineUser;
}
