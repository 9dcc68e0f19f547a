// Stand-in for Minecraft's ClientPlayerEntity (class_746): the local player and its connection.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_746 implements class_1275 {
    public final class_634 field_3944;
    private final GameProfile profile;

    public class_746(GameProfile profile, class_634 networkHandler) {
        this.profile = profile;
        this.field_3944 = networkHandler;
    }

    public GameProfile getGameProfile() {
        return profile;
    }

    @Override
    public class_2561 method_5477() {
        return class_2561.method_43470(profile.name());
    }
}
