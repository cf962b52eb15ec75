/*
 * Identifies a stream by source and key, as StreamDescriptor does, plus a LongRange and a file
 * extension, both of which must be non-null at construction. Equality and hashing add range and
 * ext to the superclass fields, and getType names RvOctreeNodeCLResource as the resource type.
 */
package resource;

import java.util.Objects;

import rv3D.NotNull;

import util.gen.LongRange;
import util.gen.RvUtil;
import util.images.IRvFileExt;

public class SubSourceDescriptor<K> extends StreamDescriptor<K> {
	@NotNull final LongRange range;
	@NotNull final IRvFileExt ext;
	
	public SubSourceDescriptor(@NotNull ISource<K> source, K key, LongRange range, IRvFileExt ext) {
		super(source, key);
		this.range = Objects.requireNonNull(range, "Null range.");
		this.ext = Objects.requireNonNull(ext, "Null ext.");
	}

	@Override
	public @NotNull Class<?> getType() {
		return RvOctreeNodeCLResource.class;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		// The superclass fields, range and ext must all match; toString leaves out ext, so two
		// descriptors that differ only in extension print the same.
		if (obj instanceof SubSourceDescriptor<?> other) {
			if (super.equals(obj) &&
					RvUtil.equalityCheck(range, other.range) &&
					RvUtil.equalityCheck(this.ext, other.ext))
				return true;
			else
				return false;
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), range, ext);
	}

	@Override
	public String toString() {
		return super.toString() + " with range: " + range.toString();
	}
}
