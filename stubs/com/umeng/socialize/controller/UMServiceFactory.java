/*
 * Stand-in for the Umeng social SDK's entry point; the SDK can't be had here. It hands out the
 * stand-in share service.
 */
package com.umeng.socialize.controller;

public class UMServiceFactory {

    /**
     * The descriptor is ignored and each call builds a new service, while the SDK ties the
     * service's share content to the descriptor.
     */
    public static UMSocialService getUMSocialService(String descriptor) {
        return new UMSocialService();
    }
}
