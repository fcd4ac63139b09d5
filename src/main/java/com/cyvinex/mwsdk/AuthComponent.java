/*
 * Signs a user in to a Cognito user pool, exchanges the session's ID token for AWS credentials,
 * and moves files between app directories and the user's S3 bucket. negotiateSession rebuilds the
 * pool and gets a session, or first fetches the bucket from the user details. On success it runs
 * CredentialNegotiationTask, which builds the credentials provider, S3 client and TransferUtility
 * and then starts the config download, the upload, or both. Each transfer is an S3TransferTask
 * subclass whose onAllTransfersOk starts the next step, so a config download chains through the
 * matching and watermarking reference downloads before reporting to MWSdkCore. The pool, session,
 * clients, transferFailed and pendingTransfers are shared fields that callbacks and background
 * tasks read and write.
 */
package com.cyvinex.mwsdk;

import android.content.Context;
import android.os.AsyncTask;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ChallengeContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.MultiFactorAuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GetDetailsHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferType;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.services.cognitoidentityprovider.AmazonCognitoIdentityProvider;
import com.amazonaws.services.cognitoidentity.AmazonCognitoIdentityClient;
import com.amazonaws.services.cognitoidentityprovider.AmazonCognitoIdentityProviderClient;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ObjectMetadata;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import unnamed.AwsConfig;
import unnamed.DeviceInfo;
import unnamed.Settings2;

/**
 * Implements TransferSession through isRenegotiationNeeded, renegotiate and startTransfer, which
 * map onto negotiateSession and uploadFiles.
 */
public class AuthComponent extends MWSdkComponent implements TransferSession {

    /**
     * reInitUserPool, signIn or negotiateSession and createTransferUtility fill these, and
     * releaseClients sets all six back to null, so every use must come after the matching builder
     * has run.
     */
    public CognitoUserPool userPool = null;
    public ClientConfiguration clientConfig = null;
    public CognitoUserSession userSession = null;
    public CognitoCachingCredentialsProvider credentialsProvider = null;
    public TransferUtility transferUtility = null;
    public AmazonS3Client s3Client = null;

    /**
     * Set to true by a negotiation error, a queueing error, a missing or expired session, or a
     * FAILED transfer. Only the start of CredentialNegotiationTask sets it back to false.
     */
    public Boolean transferFailed = false;

    public Settings2 userSettings = null;
    public MWSdkCore configListener = null;
    public ConfigStore configStore = null;
    public DeviceInfo storageConfig;

    public AwsConfig cognitoConfig;

    /**
     * Maps the transfer id to the file name for every transfer queued by any task of this
     * component, and also serves as the lock for queueing and for the listener's state handling.
     */
    public HashMap<Integer, String> pendingTransfers = new HashMap<>();

    // Task to negotiate S3 session credentials
    public class CredentialNegotiationTask extends AsyncTask<Void, Void, String> {

        /**
         * Select which work follows a successful credential refresh: the config download chain,
         * the upload, or both.
         */
        public Boolean downloadConfig;
        public Boolean uploadFiles;

        public CredentialNegotiationTask(Boolean _downloadConfig, Boolean _uploadFiles) {
            downloadConfig = _downloadConfig;
            uploadFiles = _uploadFiles;
        }

        @Override
        public void onPreExecute() {
            logInfo("doInBackground - START BACKGROUND TASK COGNITO CREDENTIAL");
        }

        /**
         * Order matters here. createTransferUtility builds the credentials provider that
         * refreshCredentials then fills with the ID token, so userSession must already be set.
         * clearTransfers needs the new transfer utility. Stale transfers of both types are dropped
         * before the download or upload tasks queue new ones. Without credentials nothing is
         * queued, and any failure here leaves transferFailed set, so the next round tries again.
         */
        @Override
        public String doInBackground(Void... params) {
            transferFailed = false;
            try {
                createTransferUtility(context);
                logDebug("NEGOTIATING ACCESS TOKEN ...");
                refreshCredentials(context);
                logDebug("NEGOTIATION DONE");
            } catch (Exception e) {
                transferFailed = true;
                e.printStackTrace();
                return null;
            }

            try {
                clearTransfers(TransferType.DOWNLOAD);
                clearTransfers(TransferType.UPLOAD);
                if (downloadConfig) {
                    downloadConfig();
                }
                if (uploadFiles) {
                    uploadFiles();
                }
            } catch (Exception e) {
                transferFailed = true;
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public void onPostExecute(String result) {

            logInfo("doInBackground - END BACKGROUND TASK COGNITO CREDENTIAL");
        }
    }


    // AsyncTask to perform file transfer
    public class S3TransferTask extends AsyncTask<Void, Void, String> {

        public Boolean upload;
        /**
         * For uploads, remoteDir holds the local directory the files are read from and later
         * deleted in; for downloads, localDir is where files are written and remoteDir is the key
         * prefix.
         */
        public String localDir;
        public String remoteDir;
        public Vector<String> fileNames;
        public HashMap<String, TransferListener> activeListeners;

        public S3TransferTask(Boolean _upload, String _localDir, String _remoteDir, Vector<String> _fileNames) {

            activeListeners = new HashMap<>();

            upload = _upload;
            localDir = _localDir;
            remoteDir = _remoteDir;
            fileNames = _fileNames;
        }

        @Override
        public void onPreExecute() {
            logInfo("doInBackground - START BACKGROUND TASK TO GET FILES FROM S3");
        }

        @Override
        public String doInBackground(Void... params) {

            // A missing or expired session queues nothing and only sets transferFailed, so this
            // task's onAllTransfersOk never runs.
            if (userSession != null) {
                if (userSession.isValid()) {
                    try {
                        // Queues under the lock that every branch of the listener takes, so the task counts
                        // as done only once all of its names are queued.
                        synchronized (pendingTransfers) {
                            for (int i = 0; i < fileNames.size(); i++) {
                                String fileName = fileNames.get(i);
                                if (upload) {
                                    logDebug("FileActionS3 - Pushing file to S3 ->" + fileName);
                                } else {
                                    logDebug("FileActionS3 - Getting file from S3 ->" + fileName);
                                }

                                // The check is by name across all tasks. If another task already
                                // has the same name pending, this task skips it, and if it skips
                                // every name its listener is never attached.
                                if (pendingTransfers.containsValue(fileName)) {
                                    logInfo("m_fileTransfers the file " + fileName + " is already in the hashmap");
                                } else {
                                    // Download key example: remoteDir "config/" and name
                                    // "u7_config.cfg" give the key "config/u7_config.cfg", saved
                                    // to localDir + "/u7_config.cfg".
                                    String key = remoteDir + fileName;

                                    // Upload reads from remoteDir and download writes to localDir,
                                    // as UploadFilesTask and the download tasks set them up.
                                    File dataFile = new File((upload ? remoteDir : localDir) + "/" + fileName);

                                    TransferObserver observer;

                                    if (upload) {
                                        // Uploads are stored under the bare file name in the
                                        // bucket, not under remoteDir, and carry the current user
                                        // as the "Panelist" metadata value.
                                        Map<String, String> userMetaData = new HashMap<>();
                                        userMetaData.put("Panelist", userSettings.getCurrentUser());
                                        ObjectMetadata metaData = new ObjectMetadata();
                                        metaData.setUserMetadata(userMetaData);
                                        observer = transferUtility.upload(userSettings.getS3Bucket(), dataFile.getName(), dataFile, metaData);
                                    } else {
                                        observer = transferUtility.download(userSettings.getS3Bucket(), key, dataFile);
                                    }

                                    // The id goes into the map before the listener is attached. A
                                    // state callback waits on the same lock, so it cannot see a
                                    // half-filled map while this loop runs.
                                    int id = observer.getId();
                                    pendingTransfers.put(id, fileName);
                                    observer.setTransferListener(transferListener);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // An exception partway through leaves the names queued so far in
                        // pendingTransfers and their transfers running.
                        if (upload) {
                            logError("Unable to upload file to S3");
                        } else {
                            logError("Unable to download file from S3");
                        }
                        e.printStackTrace();
                        transferFailed = true;
                    }
                } else {
                    String msg = "Session not valid anymore";
                    logWarning(msg);
                    logError(msg);
                    transferFailed = true;
                }
            } else {
                String msg = "Session NULL";
                logWarning(msg);
                logError(msg);
                transferFailed = true;
            }

            return null;
        }

        /**
         * One listener per task, attached to each transfer this task queued; it updates the shared
         * pendingTransfers map.
         */
        public TransferListener transferListener = new TransferListener() {

            @Override
            public void onStateChanged(int id, TransferState state) {
                logDebug("onStateChanged " + id + ", " + state);

                switch (state) {
                    case COMPLETED:
                        synchronized (pendingTransfers) {
                            pendingTransfers.remove(id);
                            logDebug("onStateChanged " + pendingTransfers.size() + " files to be transfered");
                            // Completion fires in whichever listener removes the last id and runs
                            // that listener's task. Example: three uploads; after the third
                            // COMPLETED the size is 0 and completeTransfers runs.
                            if (pendingTransfers.isEmpty()) {
                                completeTransfers();
                            }
                        }
                        break;

                    // FAILED marks the failure and then continues into the CANCELED case, so the
                    // id is also removed and its record deleted. Neither case checks for an empty
                    // map, so only a COMPLETED state can trigger completion.
                    case FAILED:
                        synchronized (pendingTransfers) {
                            pendingTransfers.remove(id);
                        }
                        transferFailed=true;

                    case CANCELED:
                        synchronized (pendingTransfers) {
                            pendingTransfers.remove(id);
                        }
                        transferUtility.deleteTransferRecord(id);
                        break;

                    case PAUSED:
                        // A paused transfer is resumed at once, and its id stays pending.
                        transferUtility.resume(id);
                        break;

                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {

                logDebug("onProgressChanged " + id + ", " + bytesCurrent + ", " + bytesTotal);
            }

            @Override
            public void onError(int id, Exception e) {

                // Cancels the transfer and drops its record. This method itself leaves
                // pendingTransfers and transferFailed unchanged.
                transferUtility.cancel(id);
                transferUtility.deleteTransferRecord(id);
            }
        };

        /**
         * Called with the pendingTransfers lock held, so a follow-up task started by
         * onAllTransfersOk can queue only after this returns.
         */
        public final void completeTransfers() {

            logDebug("All transfers OK");

            activeListeners.clear();

            // Deletes every listed name from the upload directory, including names this task
            // skipped because they were already pending.
            if (upload) {
                for (int i = 0; i < fileNames.size(); i++) {
                    String fileName = fileNames.get(i);
                    (new File(remoteDir + "/" + fileName)).delete(); // remove file uploaded and kept as a backup
                }
            }

            onAllTransfersOk();
        }

        // Each concrete transfer task supplies its own completion step
        public void onAllTransfersOk() {
            throw null;
        }

    }

    //public methods
    public AuthComponent(MWSdkCore _configListener, Settings2 _userSettings, DeviceInfo _storageConfig) {
        // Only stores collaborators and builds the two config holders over the same settings; no
        // pool or client exists until reInitUserPool and createTransferUtility run.
        configListener = _configListener;
        userSettings = _userSettings;
        storageConfig = _storageConfig;
        configStore = new ConfigStore(userSettings);
        cognitoConfig = new AwsConfig(userSettings);
    }

    public void startSession() {
        // Downloads the config chain only, without uploading.
        negotiateSession(true, false);
    }

    // Task to push files to S3 bucket
    public void uploadFiles() {

        // Picks the plain files in the upload directory whose names contain the current user by
        // substring. With user "u7", both "u7_a.dat" and "x_u7.dat" qualify.
        Vector<String> fileNames = new Vector<>();

        File dataDir = new File(storageConfig.getUploadDirPath());
        if (dataDir.exists()) {
            File[] files = dataDir.listFiles();

            if (files.length > 0) {
                for (File file : files) {

                    if (!file.isDirectory() && (file.getName().contains(userSettings.getCurrentUser()))) {
                        fileNames.add(file.getName());
                    }
                }
            }
        }

        // The upload directory is passed as remoteDir and localDir is empty. An empty list still
        // starts the task, but with nothing queued its completion step never runs.
        UploadFilesTask uploader = new UploadFilesTask(this, true, "", storageConfig.getUploadDirPath(), fileNames);
        uploader.execute();
    }

    /**
     * This method creates an AWS credential provider using the class
     * {@link CognitoCachingCredentialsProvider} which manages credential caching.
     *
     * @param _context Android context.
     * @return Initiated Credential Provider
     */
    public final CognitoCachingCredentialsProvider createCredentialsProvider(Context _context) {
        // Initialize the Amazon Cognito credentials provider
        credentialsProvider = new CognitoCachingCredentialsProvider(
                _context,
                cognitoConfig.getIdentityPoolId(),
                cognitoConfig.getUserPoolRegion()
        );
        // Tests and the start set this JVM property to reach the local stand-in. The provider builds
        // its identity client from the region alone, so it is rebuilt with one pointed there.
        String endpoint = System.getProperty("mwsdk.endpoint");
        if (endpoint != null) {
            AmazonCognitoIdentityClient identityClient = new AmazonCognitoIdentityClient(new AnonymousAWSCredentials(), new ClientConfiguration());
            identityClient.setRegion(Region.getRegion(cognitoConfig.getUserPoolRegion()));
            identityClient.setEndpoint(endpoint);
            credentialsProvider = new CognitoCachingCredentialsProvider(_context, null, cognitoConfig.getIdentityPoolId(), null, null, identityClient, null);
        }

        // Reached on both paths, so credentialsProvider is never null here.
        logWarning("Credential session duration " + credentialsProvider.getSessionDuration());

        return credentialsProvider;
    }

    /**
     * Reads the credentialsProvider field, so createCredentialsProvider must run first;
     * createTransferUtility keeps that order.
     */
    public final AmazonS3Client createS3Client(Context _context) {
        // Create an S3 client

        s3Client = new AmazonS3Client(credentialsProvider);
        if (System.getProperty("mwsdk.endpoint") != null) {
            // The same endpoint property that redirects the identity client also redirects S3.
            s3Client.setEndpoint(System.getProperty("mwsdk.endpoint"));
        }
        logWarning("New S3Client created");

        return s3Client;
    }

    public Boolean initUserPoolIfValid() {
        // Returns false without touching the pool when the config for the current user can't be
        // loaded; on success reInitUserPool loads it again and rebuilds the pool.
        if(!cognitoConfig.loadConfigForUsername()) {
            return false;
        }
        reInitUserPool();
        return true;
    }

    /**
     * Requires a non-null userSession and a provider from createCredentialsProvider; otherwise the
     * call throws, which CredentialNegotiationTask turns into transferFailed.
     */
    public void refreshCredentials(Context _context) {

        // the user is signed in
        final String idProvider = "cognito-idp." + cognitoConfig.getUserPoolRegionName() + ".amazonaws.com/" + cognitoConfig.getUserPoolId();
        Map logins = new HashMap();
        logins.put(idProvider, userSession.getIdToken().getJWTToken());
        credentialsProvider.setLogins(logins);
        // Fetches fresh AWS credentials for the identity pool using the logins map just set.
        credentialsProvider.refresh();

    }

    /**
     * Other attributes are only logged. Without a "profile" attribute the bucket stays empty, so
     * the next negotiateSession again takes the user-details path.
     */
    public synchronized void handleUserDetails(CognitoUserDetails cognitoUserDetails) {
        // Get the user attributes; the "profile" attribute holds the S3 bucket
        Map<String, String> attrs = cognitoUserDetails.getAttributes().getAttributes();
        for (Map.Entry<String, String> entry : attrs.entrySet()) {
            logDebug("SUCCESSFULLY RETRIEVED USER DETAIL key: " + entry.getKey() + " value: " + entry.getValue());
            if (entry.getKey().compareTo("profile") == 0) {
                userSettings.setS3Bucket(entry.getValue());
                logInfo("PROFILE: " + entry.getValue());
            }
        }
    }

    public final void provideAuthDetails(final AuthenticationContinuation continuation) {

        // With an empty user name or password the continuation is never continued and nothing is
        // reported through the callback; only the error log records it.
        if (!"".equals(userSettings.getCurrentUser()) && !"".equals(userSettings.getPass())) {
            AuthenticationDetails authenticationDetails = new AuthenticationDetails(userSettings.getCurrentUser(), userSettings.getPass(), null);
            continuation.setAuthenticationDetails(authenticationDetails);
            continuation.continueTask();
        } else {
            logError("User Name or password is empty");
        }
    }

    /**
     * Works on the transfers the utility holds for one type and drops each one: its listener is
     * detached before cancelling so no stale listener updates pendingTransfers.
     */
    public void clearTransfers(TransferType transferType) {
        List<TransferObserver> observerList = transferUtility.getTransfersWithType(transferType);
        if (observerList != null && !observerList.isEmpty()) {
            logWarning("OBSERVERS NOT EMPTY " + observerList.size());
            for (TransferObserver observer : observerList) {
                observer.cleanTransferListener();
                int observerId = observer.getId();
                transferUtility.cancel(observerId);
                boolean res = transferUtility.deleteTransferRecord(observerId);
                logWarning("observer " + observerId + " record deleted " + res);
            }
            // Clears only the returned list; the records are already deleted one by one above.
            observerList.clear();
        }
    }

    public void negotiateSession(final Boolean downloadConfig, final Boolean uploadFiles) {

        logDebug("negotiateToken");
        logInfo("onHandleInstance - network available. do file transfer ...");
        // The pool is rebuilt on every negotiation, so the pool's current-user calls below use
        // fresh configuration.
        reInitUserPool();
        logInfo("onHandleInstance - COGNITO USER POOL INITIALIZED");

        // Initiate the asynchronous call to get the user details
        if (userSettings.getS3Bucket().isEmpty()) {
            GetDetailsHandler detailsHandler = new GetDetailsHandler() {
                @Override
                public void onSuccess(CognitoUserDetails cognitoUserDetails) {
                    // Successfully retrieved user details
                    logDebug("SUCCESSFULLY RETRIEVED USER DETAIL");
                    handleUserDetails(cognitoUserDetails);

                    CredentialNegotiationTask credTask = new CredentialNegotiationTask(downloadConfig, uploadFiles);
                    credTask.execute();
                }

                @Override
                public void onFailure(Exception exception) {
                    // Failed to retrieve user details

                    logError("Could not fetch user details!" + storageConfig.getErrorMessage(exception));
                    // A details failure goes out on AUTHENTICATION_CB as a status, while a session
                    // failure below goes out on CONFIG_CB as a failure.
                    notifyStatus(MWSdkCallback.eType.AUTHENTICATION_CB, "User no more valid", false, false);
                }
            };

            userPool.getCurrentUser().getDetailsInBackground(detailsHandler);
        } else {
            // For cached logged in users
            AuthenticationHandler getSessionHandler = new AuthenticationHandler() {

                @Override
                public void onSuccess(CognitoUserSession cognitoUserSession, CognitoDevice device) {
                    logDebug("GET SESSION SUCCESSFUL");

                    // Stored before the credential task starts, because refreshCredentials reads
                    // the ID token from it.
                    userSession = cognitoUserSession;
                    CredentialNegotiationTask credTask = new CredentialNegotiationTask(downloadConfig, uploadFiles);
                    credTask.execute();
                }

                @Override
                public void authenticationChallenge(ChallengeContinuation continuation) {
                    logDebug("Auth Challenge");
                }

                @Override
                public void getMFACode(MultiFactorAuthenticationContinuation multiFactorAuthenticationContinuation) {
                    logDebug("Get MFA Code");
                }

                @Override
                public void onFailure(Exception exception) {
                    logDebug("Get Auth failed: " + storageConfig.getErrorMessage(exception));
                    notifyFailure(MWSdkCallback.eType.CONFIG_CB, storageConfig.getErrorMessage(exception), false, false);
                }

                @Override
                public void getAuthenticationDetails(AuthenticationContinuation authenticationContinuation, String username) {
                    logDebug("Get Auth Details: " + username);
                    provideAuthDetails(authenticationContinuation);
                }
            };

            // Attempt to get cached session
            userPool.getCurrentUser().getSessionInBackground(getSessionHandler);
        }
    }

    public void signIn(final String userName, final String pass) {

        // User name is empty
        if (userName.isEmpty()) {
            // Empty input is rejected before any settings change.
            notifyFailure(MWSdkCallback.eType.AUTHENTICATION_CB, "signIn Username is empty", false, false);
            return;
        }

        // Password is empty
        if (pass.isEmpty()) {
            notifyFailure(MWSdkCallback.eType.AUTHENTICATION_CB, "signIn Password is empty", false, false);
            return;
        }

        // The name is stored before the config is loaded for it; a name the config rejects ends
        // sign-in with a failure callback and no pool rebuild.
        userSettings.setCurrentUser(userName);
        if(!cognitoConfig.loadConfigForUsername()) {
            notifyFailure(MWSdkCallback.eType.AUTHENTICATION_CB, "Username not properly formatted", false, false);
            return;
        }
        reInitUserPool();
        // Set Callback handler
        AuthenticationHandler authHandler = new AuthenticationHandler() {
            @Override
            public void authenticationChallenge(ChallengeContinuation continuation) {
            }

            @Override
            public void getMFACode(MultiFactorAuthenticationContinuation multiFactorAuthenticationContinuation) {
            }

            @Override
            public void onFailure(Exception exception) {
                notifyFailure(MWSdkCallback.eType.AUTHENTICATION_CB, storageConfig.getErrorMessage(exception), false, false);

            }

            @Override
            public void getAuthenticationDetails(AuthenticationContinuation authenticationContinuation, String userId) {
                Locale.setDefault(Locale.US);
                AuthenticationDetails authenticationDetails = new AuthenticationDetails(userId, pass, null);
                authenticationContinuation.setAuthenticationDetails(authenticationDetails);
                authenticationContinuation.continueTask();
            }

            @Override
            public void onSuccess(CognitoUserSession userSession, CognitoDevice newDevice) {
                logInfo("AUTHENTICATION SUCCESSFUL");
                logInfo("For user->" + userName);

                // The name and password are saved only after a successful sign-in, which is what
                // reAuthenticateUser and provideAuthDetails later read.
                userSettings.setCurrentUser(userName);
                userSettings.setPass(pass);

                userSettings.setUserAuthenticated(true);

                // Note the token in Logcat without revealing it
                String token = userSession.getIdToken().getJWTToken();
                logDebug("Token: " + (token == null ? "null" : "[redacted]"));

                // The callback parameter hides the field, so the outer instance is named
                // explicitly to keep the session for refreshCredentials.
                AuthComponent.this.userSession = userSession;

                notifySuccess(MWSdkCallback.eType.AUTHENTICATION_CB, "AUTHENTICATION SUCCESSFUL", false, false);
            }
        };

        // Targets the named user rather than the pool's current user, unlike negotiateSession.
        userPool.getUser(userName).getSessionInBackground(authHandler);
    }

    public Boolean getTransferFailed() {
        return transferFailed;
    }

    // A session that is missing or has expired must be negotiated again before a transfer
    @Override
    public boolean isRenegotiationNeeded() {
        return userSession == null || !userSession.isValid();
    }

    @Override
    public void renegotiate(boolean downloadConfig, boolean uploadFiles) {
        // Runs the full negotiation, which rebuilds the pool and the transfer utility before any
        // transfer.
        negotiateSession(downloadConfig, uploadFiles);
    }

    @Override
    public void startTransfer() {
        // Starts an upload on the existing transferUtility without renegotiating;
        // isRenegotiationNeeded is the check for that.
        uploadFiles();
    }

    /**
     * Each call replaces the provider, the S3 client and the utility. The order matters because
     * the S3 client reads the provider and the utility wraps the client.
     */
    public synchronized void createTransferUtility(Context applicationContext) {
        createCredentialsProvider(applicationContext);
        // define transfer utility
        transferUtility = TransferUtility.builder()
                .s3Client(createS3Client(applicationContext))
                .context(applicationContext)
                .build();

        logDebug("New transfer utility created");
    }

    @Override
    public void onInitialize() {
        // Passes the context, callback and debug flag held by the base component to both config
        // holders.
        configStore.initialize(context, callback, ConfigStore.class.getName(), debugEnabled);
        cognitoConfig.initialize(context, callback, AwsConfig.class.getName(), debugEnabled);
    }

    /**
     * Only drops references. The pool, session and clients must be rebuilt before the next sign-in
     * or transfer; clearCredentials after this call has no provider left to clear.
     */
    public synchronized void releaseClients() {

        try {
            logWarning("Cleaning S3 transfer utility object");

            userPool = null;
            clientConfig = null;
            userSession = null;
            credentialsProvider = null;
            transferUtility = null;
            s3Client = null;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the cached credentials of a provider built by createCredentialsProvider; before that,
     * or after releaseClients, there are none to clear.
     */
    public void clearCredentials() {
        if (credentialsProvider != null) {
            credentialsProvider.clear();
        }
    }

    // Task to get config from S3 bucket
    public void downloadConfig() {

        // Downloads "<user>_config.cfg" from the "config/" prefix into the files directory.
        // Example: user "u7" maps the key "config/u7_config.cfg" to filesDir/u7_config.cfg.
        logDebug("downloadConfig");

        String dataOwner = userSettings.getCurrentUser();
        String fileName = dataOwner + "_config.cfg";

        Vector<String> fileNames = new Vector<>();
        fileNames.add(fileName);

        ConfigDownloadTask getter = new ConfigDownloadTask(this, false, storageConfig.getFilesDirPath(), "config/", fileNames, fileName);
        getter.execute();
    }

    // Task to get ref list from S3 bucket
    public void downloadMatchingRefList() {
        logDebug("downloadMatchingRefList");
        // The list is fetched from "config/matching_test1/matchingrefs.json" into the refs
        // directory; MatchingRefListDownloadTask then calls downloadMatchingRefs.
        String fileName = "matchingrefs.json";

        Vector<String> fileNames = new Vector<>();
        fileNames.add(fileName);

        MatchingRefListDownloadTask getter = new MatchingRefListDownloadTask(this, false, storageConfig.getRefsDirPath(), "config/matching_test1/", fileNames);
        getter.execute();
    }

    // Task to get refs from S3 bucket
    public void downloadMatchingRefs() {
        logDebug("downloadMatchingRefs");
        // The names come from MWSdkCore. An empty list skips the download and takes the same
        // follow-up step the download task would take.
        Vector<String> fileNames = configListener.getMatchingResults();

        if (!fileNames.isEmpty()) {
            MatchingRefsDownloadTask getter = new MatchingRefsDownloadTask(this, false, storageConfig.getRefsDirPath(), "config/matching_test1/", fileNames);
            getter.execute();
        } else {
            configListener.startMatching(true);
            if(userSettings.getWatermarkDetectionEnabled()) {
                downloadWatermarkingRefList();
            } else {
                configListener.reportConfig(true, "CONFIG DOWNLOAD SUCCESS");
            }
        }
    }

    // Task to get ref list from S3 bucket
    public void downloadWatermarkingRefList() {
        logDebug("downloadWatermarkingRefList");
        // The list is fetched from "config/watermarking_test1/watermarkingrefs.json" into the
        // watermark refs directory, followed by downloadWatermarkingRefs.
        String fileName = "watermarkingrefs.json";

        Vector<String> fileNames = new Vector<>();
        fileNames.add(fileName);

        WatermarkingRefListDownloadTask getter = new WatermarkingRefListDownloadTask(this, false, storageConfig.getWatermarkRefsDirPath(), "config/watermarking_test1/", fileNames);
        getter.execute();

    }

    // Task to get refs from S3 bucket
    public void downloadWatermarkingRefs() {
        logDebug("downloadWatermarkingRefs");
        Vector<String> fileNames = configListener.getWatermarkingLog();
        // With no names to fetch, it raises the flag and reports success directly, as
        // WatermarkingRefsDownloadTask does after a download.
        if (!fileNames.isEmpty()) {
            WatermarkingRefsDownloadTask getter = new WatermarkingRefsDownloadTask(this, false, storageConfig.getWatermarkRefsDirPath(), "config/watermarking_test1/", fileNames);
            getter.execute();
        } else {
            configListener.checkFlag(true);
            configListener.reportConfig(true, "CONFIG DOWNLOAD SUCCESS");
        }
    }

    public void reAuthenticateUser() {
        logDebug("reAuthenticateUser");
        // Returns quietly when no user name or password has been saved by a successful signIn.
        if (userSettings.getCurrentUser().isEmpty() || userSettings.getPass().isEmpty()) {
            logInfo("User name and/or password empty");
            return;
        }
        signIn(userSettings.getCurrentUser(), userSettings.getPass());
    }

    /**
     * Builds a new pool on every call; only clientConfig survives between calls.
     */
    public synchronized void reInitUserPool() {
        logDebug("reInitUserPool");

        logError("reInitUserPool");

        // Turns off the SDK's MD5 check on downloaded S3 objects for the whole process.
        System.setProperty("com.amazonaws.services.s3.disableGetObjectMD5Validation", "true");

        cognitoConfig.loadConfigForUsername();

        if (clientConfig == null) {
            clientConfig = new ClientConfiguration();
            // Connection and socket timeouts of 60000 ms, that is 60 seconds each.
            clientConfig.setConnectionTimeout(60000);
            clientConfig.setSocketTimeout(60000);
        }

        // User-pool calls are made with anonymous credentials; the region comes from
        // getIdentityRegion, while the credentials provider uses getUserPoolRegion.
        AmazonCognitoIdentityProvider identityProvider = new AmazonCognitoIdentityProviderClient(new AnonymousAWSCredentials(),clientConfig);

        identityProvider.setRegion(Region.getRegion(cognitoConfig.getIdentityRegion()));
        if (System.getProperty("mwsdk.endpoint") != null) {
            identityProvider.setEndpoint(System.getProperty("mwsdk.endpoint"));
        }

        // Create a CognitoUserPool object to refer to your user pool
        userPool = new CognitoUserPool(context, cognitoConfig.getUserPoolId(), cognitoConfig.getClientId(), cognitoConfig.getClientSecret(), identityProvider);
    }

    public void clearUserPool() {
        userPool = null;
    }

    public void signOut() {
        logInfo("signOut User");
        // Signs out the pool's current user locally, then drops the pool and clears cached
        // credentials; userSession and the S3 clients stay set until releaseClients.
        if(userPool != null) {
            userPool.getCurrentUser().signOut();
        } else {
            logInfo("GET POOL IS NULL");
        }
        clearUserPool();
        clearCredentials();

        logInfo("Reset cognito objects done");

    }
}
