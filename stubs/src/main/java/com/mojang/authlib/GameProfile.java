// Stand-in for authlib's GameProfile (authlib 7: a record with id() and name()).
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {
}
