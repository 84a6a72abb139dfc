package unnamed;

/** DeviceUtilsPlugin's companion: nothing calls a member of it. */
public final class DeviceUtilsCompanion {
}
