// Stand-in for Filament's EntityManager (com.google.android.filament is not served here; it is a native renderer).
// Only the members the app calls. Filament.init() and Engine.create() throw, so the app's own fallbacks run.
package com.google.android.filament;

public class EntityManager {
    public static EntityManager get() { throw new UnsupportedOperationException("Filament stand-in"); }
    public int create() { throw new UnsupportedOperationException("Filament stand-in"); }
    public void destroy(int entity) { throw new UnsupportedOperationException("Filament stand-in"); }
}
