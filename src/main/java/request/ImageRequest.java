package request;

import com.bumptech.glide.request.Request;

/**
 * Adds nothing to Glide's Request; it only gives the type a name here.
 */
public interface ImageRequest extends Request {
}
