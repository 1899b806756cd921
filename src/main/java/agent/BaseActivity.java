package agent;

import logging.Logger;
import logging.LoggerFactory;

/**
 * Base class holding a shared logger.
 */
public abstract class BaseActivity extends androidx.core.app.ComponentActivity {
    /**
     * static instance of logger
     */
    public static final Logger logger = LoggerFactory.getLogger(BaseActivity.class);
}
