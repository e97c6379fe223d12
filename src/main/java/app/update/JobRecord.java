/*
 * Immutable record of a job's id, name, hash, build number, version text and byte count, with
 * value equality, hash code and text over all six fields. Two records are equal only when every
 * field matches, and a null hash or version equals only another null.
 */
package app.update;

import java.util.Objects;
import kotlin.jvm.internal.Intrinsics;

public final class JobRecord {
    public final long id;

    public final String name;

    public final String hash;

    public final long build;

    public final String version;

    public final long bytes;

    public JobRecord(long id, String name, String hash, long build, String version, long bytes) {
        // Only name goes through checkNotNullParameter; hash and version are not checked here.
        Intrinsics.checkNotNullParameter(name, "name");
        this.id = id;
        this.name = name;
        this.hash = hash;
        this.build = build;
        this.version = version;
        this.bytes = bytes;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof JobRecord)) return false;
        JobRecord that = (JobRecord) o;
        if (id != that.id) return false;
        if (!Intrinsics.areEqual(name, that.name)) return false;
        // areEqual treats two nulls as equal and otherwise calls equals, so a null hash or version
        // compares without throwing.
        if (!Intrinsics.areEqual(hash, that.hash)) return false;
        if (build != that.build) return false;
        if (!Intrinsics.areEqual(version, that.version)) return false;
        return bytes == that.bytes;
    }

    @Override
    public int hashCode() {
        // Each field's hash is added to the running result, then multiplied by 31, except the last
        // field. Example: id 1, name "" and all other fields 0 or null give 31^5 = 28629151.
        int result = Long.hashCode(id) * 31;
        result = (Objects.hashCode(name) + result) * 31;
        result = (Objects.hashCode(hash) + result) * 31;
        result = (Long.hashCode(build) + result) * 31;
        result = (Objects.hashCode(version) + result) * 31;
        return Long.hashCode(bytes) + result;
    }

    @Override
    public String toString() {
        // The text starts with "Job" rather than the class name.
        return "Job(id=" + id + ", name=" + name + ", hash=" + hash + ", build=" + build + ", version=" + version
                + ", bytes=" + bytes + ")";
    }
}
