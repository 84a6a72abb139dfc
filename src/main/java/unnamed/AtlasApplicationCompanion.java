/*
 * Forwards both queries to AtlasApplication's static methods and keeps no state, so each call
 * reads the current value.
 */
package unnamed;

import io.atlas.app.AtlasApplication;

/** AtlasApplication's native library state, as the app's other classes read it. */
public final class AtlasApplicationCompanion {
    public boolean isNativeLibraryLoaded() {
        return AtlasApplication.isNativeLibraryLoaded();
    }

    public String getNativeLibraryError() {
        return AtlasApplication.getNativeLibraryError();
    }
}
