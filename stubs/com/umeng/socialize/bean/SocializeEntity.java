/*
 * Stand-in for the Umeng social SDK's share record; the SDK can't be had here. It holds nothing.
 */
package com.umeng.socialize.bean;

public class SocializeEntity {
}
