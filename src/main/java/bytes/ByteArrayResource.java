package bytes;

import com.bumptech.glide.util.Preconditions;

import resource.RecyclableResource;

/**
 * This is the implementation of {@link RecyclableResource} on top of a byte array
 *
 * {@link #recycle()} doesn't have any effect on this resource
 */
public class ByteArrayResource implements RecyclableResource
{
    /**
     * Held by reference rather than copied, so later writes by the caller show through get().
     */
    private final byte[] bytes;

    public ByteArrayResource(byte[] bytes)
    {
        // A null array is rejected here, so size() and get() can assume a non-null array.
        this.bytes = Preconditions.checkNotNull(bytes);
    }

    @Override
    public int size()
    {
        return bytes.length;
    }

    @Override
    public Class getType()
    {
        return byte[].class;
    }

    @Override
    public byte[] get()
    {
        return bytes;
    }

    @Override
    public void recycle()
    {
        // no-op because we don't have to recycle anything
    }
}
