/*
 * Supplies Cognito user-pool and identity-pool settings through getters, starting from eu-west-1
 * defaults. initConfigs builds a two-level table keyed by a one-character region letter and a
 * three-character prefix. loadConfigForUsername then parses the username from the UserIdentity,
 * looks up the matching entry and overwrites the fields. initConfigs must run first, because
 * configsByPrefix starts out null. When a lookup fails the method returns false and the current
 * values remain.
 */
package unnamed;

import android.util.Log;

import com.amazonaws.regions.Regions;
import com.cyvinex.mwsdk.MWSdkComponent;
import com.cyvinex.mwsdk.UserIdentity;

import java.util.HashMap;

public class AwsConfig extends MWSdkComponent {
    public UserIdentity userIdentity;
    public String identityPoolId = "eu-west-1:IDENTITY_POOL_ID_PLACEHOLDER";
    //With AWS Cognito User Pools, the region is based on where your user pool is hosted.
    public Regions userPoolRegion = Regions.EU_WEST_1;
    public String userPoolRegionName = "eu-west-1";
    public String userPoolId = "eu-west-1_USER_POOL_ID_PLACEHOLDER";
    public String clientId = "CLIENT_ID_PLACEHOLDER";
    public String clientSecret = "CLIENT_SECRET_PLACEHOLDER";
    //With Federated Identities, the region is based on where the Identity Pool is hosted.
    public Regions identityRegion = Regions.EU_WEST_1;
    /**
     * Each value holds eight strings in a fixed order: 0 the prefix again (never read), 1 identity
     * pool id, 2 user-pool region index, 3 region name, 4 user pool id, 5 client id, 6 client
     * secret and 7 identity region index.
     */
    public HashMap<String, HashMap<String, String[]>> configsByPrefix;
    // Indexed by the region positions stored in the config entries
    public Regions[] regions = {
            Regions.EU_CENTRAL_1, Regions.EU_WEST_1, Regions.EU_WEST_2,
            Regions.AP_NORTHEAST_1, Regions.AP_NORTHEAST_2,
            Regions.AP_SOUTHEAST_1, Regions.AP_SOUTHEAST_2,
            Regions.US_EAST_1, Regions.US_EAST_2, Regions.US_WEST_2};

    public AwsConfig(UserIdentity userIdentity) {
        this.userIdentity = userIdentity;
    }

    public Regions getIdentityRegion() {
        return identityRegion;
    }

    public String getClientId() {
        return clientId;
    }

    public boolean loadConfigForUsername() {
        String username = this.userIdentity.getUsername();
        if (username.isEmpty()) {
            Log.e("AWSConstants", "username is empty");
            return false;
        }

        //Get region-letter
        int firstUnderscoreIndex = username.indexOf("_", 0);
        // A result below 1 rejects both a missing underscore (-1) and an underscore at position 0,
        // which would leave no character before it.
        if (firstUnderscoreIndex < 1) {
            Log.e("AWSConstants", "username not properly formatted");
            return false;
        }
        // Worked example: for "eu1p_user" the first underscore is at 4, so the region letter is
        // "p" and the prefix is "eu1", which matches an entry in the "p" table. The two can
        // overlap: "eu1_x" gives the letter "1" and the prefix "eu1".
        String regionLetter = username.substring(firstUnderscoreIndex - 1, firstUnderscoreIndex);
        String companyPrefix = username.substring(0, 3);

        // Both early returns leave every field unchanged.
        if (!this.configsByPrefix.containsKey(regionLetter)) {
            log("username is not properly formatted, use default");
            return false;
        }

        if (!this.configsByPrefix.get(regionLetter).containsKey(companyPrefix)) {
            log("missing appropriate AWS info, use default");
            return false;
        }

        String[] config = this.configsByPrefix.get(regionLetter).get(companyPrefix);
        this.identityPoolId = config[1];
        // The stored index selects from the regions array, so reordering that array changes what
        // each entry means. For example "0" gives EU_CENTRAL_1, "5" gives AP_SOUTHEAST_1, "6"
        // gives AP_SOUTHEAST_2 and "7" gives US_EAST_1.
        this.userPoolRegion = regions[Integer.parseInt(config[2])];
        this.userPoolRegionName = config[3];
        this.userPoolId = config[4];
        this.clientId = config[5];
        this.clientSecret = config[6];
        this.identityRegion = regions[Integer.parseInt(config[7])];

        return true;
    }

    public Regions getUserPoolRegion() {
        return userPoolRegion;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getIdentityPoolId() {
        return identityPoolId;
    }

    public String getUserPoolId() {
        return userPoolId;
    }

    @Override
    public void initConfigs() {
        // The table is rebuilt on every call. The "d", "s" and "p" tables all contain the same
        // "eu1" entry, and only "p" also contains "us1", "ap1" and "ap2".
        configsByPrefix = new HashMap<String, HashMap<String, String[]>>();
        HashMap<String, String[]> d = new HashMap<String, String[]>();
        d.put("eu1", new String[]{"eu1", "eu-central-1:IDENTITY_POOL_ID_PLACEHOLDER",
                "0", "eu-central-1", "eu-central-1_USER_POOL_ID_PLACEHOLDER", "CLIENT_ID_PLACEHOLDER",
                "CLIENT_SECRET_PLACEHOLDER", "0"});
        HashMap<String, String[]> s = new HashMap<String, String[]>();
        s.put("eu1", new String[]{"eu1", "eu-central-1:IDENTITY_POOL_ID_PLACEHOLDER",
                "0", "eu-central-1", "eu-central-1_USER_POOL_ID_PLACEHOLDER", "CLIENT_ID_PLACEHOLDER",
                "CLIENT_SECRET_PLACEHOLDER", "0"});
        HashMap<String, String[]> p = new HashMap<String, String[]>();
        p.put("eu1", new String[]{"eu1", "eu-central-1:IDENTITY_POOL_ID_PLACEHOLDER",
                "0", "eu-central-1", "eu-central-1_USER_POOL_ID_PLACEHOLDER", "CLIENT_ID_PLACEHOLDER",
                "CLIENT_SECRET_PLACEHOLDER", "0"});
        p.put("us1", new String[]{"us1", "us-east-1:IDENTITY_POOL_ID_PLACEHOLDER",
                "7", "us-east-1", "us-east-1_USER_POOL_ID_PLACEHOLDER", "CLIENT_ID_PLACEHOLDER",
                "CLIENT_SECRET_PLACEHOLDER", "7"});
        p.put("ap1", new String[]{"ap1", "ap-southeast-1:IDENTITY_POOL_ID_PLACEHOLDER",
                "5", "ap-southeast-1", "ap-southeast-1_USER_POOL_ID_PLACEHOLDER", "CLIENT_ID_PLACEHOLDER",
                "CLIENT_SECRET_PLACEHOLDER", "5"});
        p.put("ap2", new String[]{"ap2", "ap-southeast-2:IDENTITY_POOL_ID_PLACEHOLDER",
                "6", "ap-southeast-2", "ap-southeast-2_USER_POOL_ID_PLACEHOLDER", "CLIENT_ID_PLACEHOLDER",
                "CLIENT_SECRET_PLACEHOLDER", "6"});
        this.configsByPrefix.put("d", d);
        this.configsByPrefix.put("s", s);
        this.configsByPrefix.put("p", p);
    }

    public String getUserPoolRegionName() {
        return userPoolRegionName;
    }
}
