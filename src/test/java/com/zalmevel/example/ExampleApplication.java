package com.zalmevel.example;

import com.zalmevel.context.WeaverSentinelContext;
import com.zalmevel.purchase.UnpaidModulePurchaseClient;

import java.util.function.Supplier;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.util.SocketUtils;

/**
 * A Spring Boot application that is the provider and the consumer of DemoService, with the starter
 * on its classpath. Run, it makes one call of each kind, prints what came back, and exits.
 */
@SpringBootApplication
public class ExampleApplication {

    /**
     * The tenant of the example calls; the unpaid purchase client refuses it.
     */
    public static final String TENANT = "tenant-a";

    static {
        // Dubbo 2.7 swaps 127.0.0.1 for the address of a network interface; with all of them
        // ignored it keeps to this machine's loopback.
        System.setProperty("dubbo.network.interface.ignored", ".*");
        // A free port for the provider; the references name it as ${dubbo.protocol.port}.
        System.setProperty("dubbo.protocol.port", String.valueOf(SocketUtils.findAvailableTcpPort()));
    }

    /**
     * The purchase service stand-in: nothing is purchased.
     */
    @Bean
    public UnpaidModulePurchaseClient weaverModulePurchaseClient() {
        // Nothing is purchased, so every call that needs a module check is refused.
        return new UnpaidModulePurchaseClient();
    }

    public static void main(String[] args) {
        ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class, args);
        DemoClients clients = context.getBean(DemoClients.class);
        call("1. hello, no check", TENANT, () -> clients.getDirect().hello("world"));
        call("2. module, not purchased", TENANT, () -> clients.getDirect().module("world"));
        // The filter cleared the tenant after call 2, so this call has none and its failure is
        // printed.
        call("3. module, no tenant", null, () -> clients.getDirect().module("world"));
        call("4. slow, timeout", TENANT, () -> clients.getDirect().slow("world"));
        // The timeout of the call before opened the breaker, so this call is blocked and answered
        // locally.
        call("4. slow again, breaker open", TENANT, () -> clients.getDirect().slow("world"));
        call("5. missing, no provider", TENANT, () -> clients.getInjvm().missing("world"));
        call("6. module through the cluster", TENANT, () -> clients.getCluster().module("world"));
        call("7. @SentinelResource greet", null, () -> context.getBean(GuardedGreeting.class).greet("world"));
        // Exits with the exit code of the closed context.
        System.exit(SpringApplication.exit(context));
    }

    private static void call(String what, String tenant, Supplier<String> call) {
        String answer;
        try {
            // With a null tenant nothing is set, and whatever the context holds is left as it is.
            if (tenant != null) {
                WeaverSentinelContext.setTenantKey(tenant);
            }
            answer = call.get();
        } catch (RuntimeException ex) {
            answer = ex.getClass().getSimpleName() + ": " + ex.getMessage();
        }
        System.out.println(what + " -> " + answer);
    }
}
