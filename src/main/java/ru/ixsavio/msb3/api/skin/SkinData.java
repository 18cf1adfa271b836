/*
 * Holds a skin's texture and signature strings, builds a Minestom PlayerSkin from them on first
 * request, and converts to and from JSON with a shared Gson instance.
 */
package ru.ixsavio.msb3.api.skin;

import com.google.gson.Gson;

import lombok.Getter;

import net.minestom.server.entity.PlayerSkin;

import team.unnamed.creative.base.Writable;

public class SkinData {

    private static final Gson gson = new Gson();

    @Getter private final String texture;
    @Getter private final String signature;
    /**
     * Transient, so Gson neither writes nor reads it; instances made by fromWriteable start with
     * it null and build it in getSkin.
     */
    private transient PlayerSkin skin;

    public SkinData(String texture, String signature) {
        this.texture = texture;
        this.signature = signature;
    }

    /**
     * Synchronized so concurrent first calls create one PlayerSkin and every caller then gets that
     * same object.
     */
    public synchronized PlayerSkin getSkin() {
        if (skin == null) {
            skin = new PlayerSkin(texture, signature);
        }

        return skin;
    }

    public String serialize() {
        // Writes through Data, whose component names match this class's fields, so fromWriteable
        // can read the output back into SkinData.
        return gson.toJson(new Data(signature, texture));
    }

    public static SkinData fromSkin(PlayerSkin skin) {
        return new SkinData(skin.textures(), skin.signature());
    }

    public static SkinData fromWriteable(Writable writable) {
        try {
            return gson.fromJson(writable.toUTF8String(), SkinData.class);
        }catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public record Data(String signature, String texture) {}
}
