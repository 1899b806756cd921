/*
 * Acts as locator and HTTP client for request handling. executeRequest records the caller's
 * session state, builds the handler registry on first use and dispatches the request, turning
 * exceptions into failed results. getService answers fixed numeric ids with the context, this
 * manager, device info or configuration objects. storeTokens keeps copies of session and
 * additional tokens.
 */
package agent.transport;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import app.config.ChallengeKeyProvider;
import app.config.Config;
import app.config.EncryptedConfiguration;
import app.config.SessionConfigManager;
import app.device.DeviceInfoProvider;
import crypto.CryptoException;
import app.errors.HookException;
import errors.InvalidCertificateException;
import app.event.SizePolicy;
import logging.Logger;
import logging.LoggerFactory;
import app.navigation.ServiceLocator;
import network.HttpClient;
import upload.UploadResult;

/**
 * Resolves service objects by id and runs service requests through the matching handler.
 */
public class ServiceSessionManager implements ServiceLocator, HttpClient {
    public static final Logger LOG = LoggerFactory.getLogger(ServiceSessionManager.class);

    public final Context context;
    public Map<String,String> sessionTokens;
    public Map<String,String> additionalTokens;
    public HandlerRegistry handlerRegistry;
    public EventService.SessionState sessionStateRef;

    public ServiceSessionManager(Context context) {
        this(context, null);
    }

    public ServiceSessionManager(Context context, HandlerRegistry registry) {
        this.context = context;
        handlerRegistry = registry;
    }

    @Override
    public Object getService(int serviceId) {
        return resolveService(serviceId);
    }

    /**
     * Copies the given map, so later changes by the caller do not show here; a null map throws
     * NullPointerException.
     */
    @Override
    public void storeTokens(Map tokens, boolean isSessionTokens) {
        LOG.log('d', "Setting session tokens %s", tokens);
        if (isSessionTokens){
            sessionTokens = new HashMap<>(tokens);
        }
        else{
            additionalTokens = new HashMap<>(tokens);
        }
    }

    /**
     * Runs a service request through the matching handler.
     * @param request - the request
     * @return the result of the request
     */
    public UploadResult executeRequest(ServiceRequest request, EventService.SessionState sessionState, SizePolicy policy) {
        UploadResult result;
        try {
            // Recorded before dispatch, so a service 18 lookup made during this request sees the
            // current session state.
            sessionStateRef = sessionState;
            int taskType = request.getRequestType();
            // The registry and its uploader are built once, from the first call's session state,
            // and reused for every later request.
            if (handlerRegistry == null) {
                LOG.log('d', "instantiating service utils.");
                Uploader client = SdkHelper.createUploader(sessionState, this);
                handlerRegistry = HandlerRegistry.create(context, client);
            }
            result = handlerRegistry.dispatch(request);
            LOG.log('d',"Work request status for %s is %b", taskType, result.isSuccess());

        }
        catch ( InvalidCertificateException | CryptoException | SecurityException e) {
            // All three exception types give a fresh failed result marked as a security breach;
            // only a certificate failure is logged.
            if (e instanceof InvalidCertificateException){
                LOG.log('e',"Security breach !!, remote server invalid certificate. canceling request");
            }
            result = new UploadResult(false);
            result.markSecurityBreach();
        } catch (HookException hookException) {
            LOG.logException('e', "Sdk Internal error was caught for action %s", hookException, request);
            // Hook errors here, and any other exception below, return the shared FAILURE result
            // instead of a new one.
            result = UploadResult.FAILURE;
        } catch (Exception e) {
            LOG.logException('e', "Exception when trying to perform action %s", e, request);
            result = UploadResult.FAILURE;
        }
        return result;
    }

    public Map<String, String> getAdditionalTokens() {
        return additionalTokens;
    }

    public final Object resolveService(int serviceId) {
        switch (serviceId) {
            case 6:
                return context;
            case 15:
                return this;
            case 13:
                return DeviceInfoProvider.getInstance(context);
            case 11:
                return SessionConfigManager.getConfig();
            // A new provider is built on every lookup. It uses service 11's config and the session
            // state from the latest executeRequest, which is null before the first call.
            case 18:
                Config config = (Config)getService(11);
                return new ChallengeKeyProvider(config, context, sessionStateRef);
            case 20:
                config = (Config)getService(11);
                return EncryptedConfiguration.fromConfig(config);
            // Any id other than 6, 11, 13, 15, 18 or 20 throws IllegalArgumentException.
            default:
                throw new IllegalArgumentException(String.format("Service %s isn't supported for ClarisiteService context", serviceId));
        }
    }

    /**
     * Null until storeTokens has stored session tokens.
     */
    public Map<String, String> getSessionTokens() {
        return sessionTokens;
    }
}
