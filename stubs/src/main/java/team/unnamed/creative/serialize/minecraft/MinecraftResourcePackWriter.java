/*
 * Stand-in for creative-serializer-minecraft's MinecraftResourcePackWriter (unnamed/creative),
 * which Maven Central does not serve. Only what msb3 calls: minecraft().writeToZipFile(File, ResourcePack),
 * writing what msb3 puts in a pack in Minecraft's resource pack layout: pack.mcmeta, pack.png,
 * unknown files, textures, fonts (bitmap, space and reference providers), atlases (single sources),
 * languages and models.
 */
package team.unnamed.creative.serialize.minecraft;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.kyori.adventure.key.Key;

import team.unnamed.creative.ResourcePack;
import team.unnamed.creative.atlas.Atlas;
import team.unnamed.creative.atlas.AtlasSource;
import team.unnamed.creative.atlas.SingleAtlasSource;
import team.unnamed.creative.base.Writable;
import team.unnamed.creative.font.BitMapFontProvider;
import team.unnamed.creative.font.Font;
import team.unnamed.creative.font.FontProvider;
import team.unnamed.creative.font.ReferenceFontProvider;
import team.unnamed.creative.font.SpaceFontProvider;
import team.unnamed.creative.model.ItemOverride;
import team.unnamed.creative.model.ItemPredicate;
import team.unnamed.creative.model.Model;
import team.unnamed.creative.model.ModelTexture;

/**
 * Writes a pack as a zip in Minecraft's asset layout, but unlike creative's writer, which covers
 * every resource type, this stub writes only the pack metadata, icon, unknown files, textures,
 * fonts, atlases, models and languages, and drops the rest, such as sounds and blockstates.
 */
public final class MinecraftResourcePackWriter {

    private static final MinecraftResourcePackWriter MINECRAFT = new MinecraftResourcePackWriter();

    private MinecraftResourcePackWriter() {}

    public static MinecraftResourcePackWriter minecraft() {
        return MINECRAFT;
    }

    public void writeToZipFile(File file, ResourcePack pack) {
        try (var zip = new ZipOutputStream(new FileOutputStream(file))) {
            var meta = new JsonObject();
            meta.addProperty("pack_format", pack.packMeta().format());
            meta.addProperty("description", pack.packMeta().description());
            var root = new JsonObject();
            root.add("pack", meta);
            write(zip, "pack.mcmeta", root);

            if (pack.icon() != null) write(zip, "pack.png", pack.icon());
            for (var entry : pack.unknownFiles().entrySet()) write(zip, entry.getKey(), entry.getValue());
            for (var texture : pack.textures()) write(zip, path(texture.key(), "textures", ""), texture.data());
            for (var font : pack.fonts()) write(zip, path(font.key(), "font", ".json"), font(font));
            for (var atlas : pack.atlases()) write(zip, path(atlas.key(), "atlases", ".json"), atlas(atlas));
            for (var model : pack.models()) write(zip, path(model.key(), "models", ".json"), model(model));
            for (var language : pack.languages()) {
                var translations = new JsonObject();
                language.translations().forEach(translations::addProperty);
                write(zip, path(language.key(), "lang", ".json"), translations);
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    private static String path(Key key, String folder, String extension) {
        return "assets/" + key.namespace() + "/" + folder + "/" + key.value() + extension;
    }

    private static void write(ZipOutputStream zip, String name, JsonElement json) throws IOException {
        write(zip, name, Writable.bytes(json.toString().getBytes(StandardCharsets.UTF_8)));
    }

    private static void write(ZipOutputStream zip, String name, Writable data) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        data.write(zip);
        zip.closeEntry();
    }

    private static JsonObject font(Font font) {
        var providers = new JsonArray();
        for (FontProvider provider : font.providers()) {
            var json = new JsonObject();
            if (provider instanceof BitMapFontProvider bitMap) {
                json.addProperty("type", "bitmap");
                json.addProperty("file", bitMap.file().asString());
                json.addProperty("height", bitMap.height());
                json.addProperty("ascent", bitMap.ascent());
                var chars = new JsonArray();
                bitMap.characters().forEach(chars::add);
                json.add("chars", chars);
            } else if (provider instanceof SpaceFontProvider space) {
                json.addProperty("type", "space");
                var advances = new JsonObject();
                space.advances().forEach(advances::addProperty);
                json.add("advances", advances);
            } else if (provider instanceof ReferenceFontProvider reference) {
                json.addProperty("type", "reference");
                json.addProperty("id", reference.id().asString());
            } else {
                // Creative's writer also serializes the other provider types, such as TrueType and
                // unihex, while this stub throws on them.
                throw new IllegalArgumentException("Unsupported font provider: " + provider);
            }
            providers.add(json);
        }
        var json = new JsonObject();
        json.add("providers", providers);
        return json;
    }

    private static JsonObject atlas(Atlas atlas) {
        var sources = new JsonArray();
        for (AtlasSource source : atlas.sources()) {
            if (!(source instanceof SingleAtlasSource single)) {
                // Only single sources are written, whereas creative's writer also handles
                // directory, filter and the other source types.
                throw new IllegalArgumentException("Unsupported atlas source: " + source);
            }
            var json = new JsonObject();
            json.addProperty("type", "single");
            json.addProperty("resource", single.resource().asString());
            if (single.sprite() != null) json.addProperty("sprite", single.sprite().asString());
            sources.add(json);
        }
        var json = new JsonObject();
        json.add("sources", sources);
        return json;
    }

    private static JsonObject model(Model model) {
        // Only the parent, textures and overrides are written, unlike creative's writer, which
        // also writes elements, display transforms and the other model properties.
        var json = new JsonObject();
        if (model.parent() != null) json.addProperty("parent", model.parent().asString());
        var textures = new JsonObject();
        var layers = model.textures().layers();
        for (int i = 0; i < layers.size(); i++) textures.addProperty("layer" + i, texture(layers.get(i)));
        model.textures().variables().forEach((name, texture) -> textures.addProperty(name, texture(texture)));
        if (model.textures().particle() != null) textures.addProperty("particle", texture(model.textures().particle()));
        json.add("textures", textures);
        var overrides = new JsonArray();
        for (ItemOverride override : model.overrides()) {
            var predicate = new JsonObject();
            for (ItemPredicate item : override.predicate()) predicate.addProperty(item.name(), (Number) item.value());
            var overrideJson = new JsonObject();
            overrideJson.add("predicate", predicate);
            overrideJson.addProperty("model", override.model().asString());
            overrides.add(overrideJson);
        }
        if (!overrides.isEmpty()) json.add("overrides", overrides);
        return json;
    }

    private static String texture(ModelTexture texture) {
        return texture.key() != null ? texture.key().asString() : texture.reference();
    }
}
