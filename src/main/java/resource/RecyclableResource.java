package resource;

import com.bumptech.glide.load.engine.Resource;

/**
 * Glide's resource: the held value with its type and size in bytes, released by recycle().
 */
public interface RecyclableResource<Z> extends Resource<Z> {
    Class<Z> getType();

    int size();

    /**
     * Glide reads class and size through these defaults; implementers supply getType and size.
     */
    @Override
    default Class<Z> getResourceClass() {
        return getType();
    }

    @Override
    default int getSize() {
        return size();
    }
}
