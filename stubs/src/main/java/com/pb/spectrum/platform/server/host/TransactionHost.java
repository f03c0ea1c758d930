/* Stands in for the platform server that loads the transaction core, which is not in this repo. */
package com.pb.spectrum.platform.server.host;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;

/** Starts the host's context, which imports the transaction core's, and runs until it is stopped. */
public class TransactionHost {
    private static final Log log = LogFactory.getLog(TransactionHost.class);

    private static final String RESOURCE_DIR = "g1.server.resource.dir";

    public static ConfigurableApplicationContext start(String user) {
        if (System.getProperty(RESOURCE_DIR) == null) {
            System.setProperty(RESOURCE_DIR, new File(System.getProperty("java.io.tmpdir"), "transaction-resources").getPath());
        }
        SecurityContextHolder.getContext().setAuthentication(
                new UsernamePasswordAuthenticationToken(user, null, AuthorityUtils.createAuthorityList("ROLE_ADMIN")));
        return new ClassPathXmlApplicationContext("transaction-host.xml");
    }

    public static void main(String[] args) throws InterruptedException {
        SecurityContextHolder.setStrategyName(SecurityContextHolder.MODE_GLOBAL);
        ConfigurableApplicationContext context = start(args.length > 0 ? args[0] : "admin");
        context.registerShutdownHook();
        log.info("Transaction host started; stop it with Ctrl-C");
        Thread.currentThread().join();
    }
}
