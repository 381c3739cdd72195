// Stand-in for the Jujutsu Kaisen mod's ConfigHolder: its server config, with the Six Eyes cost
// multiplier the addon reads.
package radon.jujutsu_kaisen.config;

import net.minecraftforge.common.ForgeConfigSpec;

import org.apache.commons.lang3.tuple.Pair;

public class ConfigHolder {
    public static final ForgeConfigSpec SERVER_SPEC;
    public static final Server SERVER;

    static {
        Pair<Server, ForgeConfigSpec> server = new ForgeConfigSpec.Builder().configure(Server::new);
        SERVER = server.getLeft();
        SERVER_SPEC = server.getRight();
    }

    public static class Server {
        public final ForgeConfigSpec.DoubleValue sixEyesMult;

        Server(ForgeConfigSpec.Builder builder) {
            sixEyesMult = builder.comment("What Six Eyes multiplies the cost of techniques and domains by").defineInRange("sixEyesMult", 0.5D, 0.0D, 1.0D);
        }
    }
}
