/* Stands in for the platform's security helper, which is not in this repo. */
package com.g1.dcg.server.security;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public final class SecurityHelper {

    private SecurityHelper() {
    }

    /** The name of the user logged in on this thread, or null when nobody is. */
    public static String getLoggedInUsername() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        return authentication != null ? authentication.getName() : null;
    }
}
