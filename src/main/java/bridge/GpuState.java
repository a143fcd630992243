package bridge;

/** The GPU texture profile; the launcher's profile is fixed (ETC2), so it holds nothing yet. */
public final class GpuState {
}
