/*
 * Holds an immutable speech-box style for Monologue: avatar and frame glyphs plus title and text
 * colours. The Builder fills each unset field in build, looking up the "default" avatar and frame
 * through MonologueResources and using white and gray. withAvatar copies a theme with only the
 * avatar replaced.
 */
package ru.ixsavio.msb3.api.ui.monologue;

import java.util.Objects;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.FieldDefaults;
import lombok.extern.log4j.Log4j2;

import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;

import ru.ixsavio.msb3.api.resource.MonologueResources;
import ru.ixsavio.msb3.resource.glyph.GlyphImage;

/**
 * Lombok makes the fields private and final, adds getters and a private all-args constructor, so
 * instances come only from build or withAvatar.
 */
@Log4j2
@Getter
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class MonologueTheme {

    GlyphImage avatar;
    GlyphImage frame;
    TextColor titleColor;
    TextColor textColor;

    /**
     * Looks the identifier up in MonologueResources; when it is absent, logs a warning and retries
     * with the identifier "default".
     */
    public MonologueTheme withAvatar(String identifier) {
        final var opt = MonologueResources.getAvatar(identifier);
        if (opt.isPresent()) return withAvatar(opt.get());

        log.warn("No avatar found for identifier '{}'. Using default", identifier);
        return withAvatar("default");
    }

    /**
     * Returns a new theme and leaves this one untouched, keeping frame and both colours.
     */
    public MonologueTheme withAvatar(GlyphImage avatar) {
        return new MonologueTheme(
                avatar,
                frame,
                titleColor,
                textColor
        );
    }

    public static Builder builder() {
        return new Builder();
    }

    @FieldDefaults(level = AccessLevel.PRIVATE)
    public static class Builder {

        /**
         * Null means not set yet; build replaces each null with a default.
         */
        GlyphImage avatar = null;
        GlyphImage frame = null;
        TextColor titleColor = null;
        TextColor textColor = null;

        private Builder() {}

        /**
         * An unset avatar or frame is resolved by the "default" identifier. If that lookup also
         * finds nothing, the field stays null and build throws IllegalStateException rather than
         * return a theme missing a glyph.
         */
        public MonologueTheme build() {
            if (avatar == null) {
                setAvatar("default");
                if (avatar == null) {
                    throw new IllegalStateException("Trying to get avatar before resource pack initialization");
                }
            }

            if (frame == null) {
                setFrame("default");
                if (frame == null) {
                    throw new IllegalStateException("Trying to get frame before resource pack initialization");
                }
            }

            if (titleColor == null) setTitleColor(NamedTextColor.WHITE);
            if (textColor == null) setTextColor(NamedTextColor.GRAY);

            return new MonologueTheme(avatar, frame, titleColor, textColor);
        }

        public Builder setAvatar(GlyphImage avatar) {
            this.avatar = avatar;
            return this;
        }

        public Builder setFrame(GlyphImage frame) {
            this.frame = frame;
            return this;
        }

        /**
         * Leaves the current avatar unchanged when the identifier is unknown, so an earlier value
         * survives and a still-null avatar gets the default in build.
         */
        public Builder setAvatar(String identifier) {
            final var opt = MonologueResources.getAvatar(identifier);
            if (opt.isPresent()) {
                this.avatar = Objects.requireNonNull(opt.get());
                return this;
            }

            log.warn("No avatar found for identifier '{}'. Using default", identifier);
            return this;
        }

        /**
         * Same lookup as setAvatar(String), but for frames through MonologueResources.getFrame.
         */
        public Builder setFrame(String identifier) {
            final var opt = MonologueResources.getFrame(identifier);
            if (opt.isPresent()) {
                this.frame = Objects.requireNonNull(opt.get());
                return this;
            }

            log.warn("No frame found for identifier '{}'. Using default", identifier);
            return this;
        }

        public Builder setTitleColor(TextColor titleColor) {
            this.titleColor = titleColor;
            return this;
        }

        public Builder setTextColor(TextColor textColor) {
            this.textColor = textColor;
            return this;
        }
    }
}
