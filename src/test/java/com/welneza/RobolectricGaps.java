package com.welneza;

import android.system.ErrnoException;
import android.system.OsConstants;

import androidx.core.content.FileProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

/** Fills what Robolectric, the Android host here, leaves out. */
public final class RobolectricGaps {
    /** FileProvider keeps the roots of its first use, but each test has its own data dir. */
    public static void clearFileProviderRoots() {
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Robolectric runs libcore's native link(2) as a no-op, which makes no file: this makes the hard link. */
    @Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
    public static class LinuxLink extends ShadowLinux {
        @Implementation
        protected void link(String oldPath, String newPath) throws ErrnoException {
            try {
                Files.createLink(Paths.get(newPath), Paths.get(oldPath));
            } catch (IOException e) {
                throw new ErrnoException("link", OsConstants.EIO, e);
            }
        }
    }
}
