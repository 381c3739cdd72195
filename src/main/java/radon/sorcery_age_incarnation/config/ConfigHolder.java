/*
 * Builds the client, common and server config objects once, in a static initializer, each with its
 * own Forge builder. Each config is exposed with the ForgeConfigSpec that backs its values.
 */
package radon.sorcery_age_incarnation.config;

import net.minecraftforge.common.ForgeConfigSpec;

import org.apache.commons.lang3.tuple.Pair;

public final class ConfigHolder {
    public static final ForgeConfigSpec CLIENT_SPEC;
    public static final ForgeConfigSpec COMMON_SPEC;
    public static final ForgeConfigSpec SERVER_SPEC;

    public static final ClientConfig CLIENT;
    public static final CommonConfig COMMON;
    public static final ServerConfig SERVER;

    static {
        // configure runs the constructor against the builder and returns both the populated config
        // object and the finished spec.
        Pair<ClientConfig, ForgeConfigSpec> client = new ForgeConfigSpec.Builder().configure(ClientConfig::new);
        CLIENT = client.getLeft();
        CLIENT_SPEC = client.getRight();

        Pair<CommonConfig, ForgeConfigSpec> common = new ForgeConfigSpec.Builder().configure(CommonConfig::new);
        COMMON = common.getLeft();
        COMMON_SPEC = common.getRight();

        Pair<ServerConfig, ForgeConfigSpec> server = new ForgeConfigSpec.Builder().configure(ServerConfig::new);
        SERVER = server.getLeft();
        SERVER_SPEC = server.getRight();
    }

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private ConfigHolder() {}
}
