// Stand-in for the host server's services (see README). The host's data comes from system
// properties: host.user.<userId>=<login name>, host.language.<assetId>=<source language> and
// host.contentmanager.<id>=<name>.
package standin;

import com.artesia.asset.AssetIdentifier;
import com.artesia.asset.metadata.interfaces.AssetMetadataService;
import com.artesia.common.MetadataFieldConstants;
import com.artesia.content.ContentManagerInfo;
import com.artesia.content.interfaces.ContentService;
import com.artesia.entity.TeamsIdentifier;
import com.artesia.metadata.MetadataCollection;
import com.artesia.metadata.MetadataField;
import com.artesia.metadata.MetadataValue;
import com.artesia.security.SecuritySession;
import com.artesia.security.session.interfaces.AuthenticationService;
import com.artesia.user.TeamsUser;
import com.artesia.user.UserIdentifier;
import com.artesia.user.interfaces.UserService;

import java.util.ArrayList;
import java.util.List;

/**
 * Registered under META-INF/services for each of the four services; the host's tasks answer
 * through it too.
 */
public class HostServices implements AssetMetadataService, AuthenticationService, ContentService, UserService {

    public SecuritySession createInternalServerSession() {
        return new SecuritySession();
    }

    public TeamsUser[] retrieveTeamsUsers(UserIdentifier[] userIds, SecuritySession session) {
        List<TeamsUser> users = new ArrayList<TeamsUser>();
        for (UserIdentifier userId : userIds) {
            String loginName = System.getProperty("host.user." + userId.asString());
            if (loginName != null) {
                users.add(new TeamsUser(userId, loginName));
            }
        }
        return users.toArray(new TeamsUser[0]);
    }

    /**
     * The source language is the only metadata field the stand-in host holds.
     */
    public MetadataCollection[] retrieveMetadataForAssets(AssetIdentifier[] assetIds, TeamsIdentifier[] fieldIds,
            Object options, SecuritySession session) {
        MetadataCollection[] collections = new MetadataCollection[assetIds.length];
        for (int i = 0; i < assetIds.length; i++) {
            collections[i] = new MetadataCollection(new MetadataField(
                    MetadataFieldConstants.METADATA_FIELD_ID__MEDIAANALYSIS_SOURCE_LANGUAGE,
                    new MetadataValue(System.getProperty("host.language." + assetIds[i].asString()))));
        }
        return collections;
    }

    public ContentManagerInfo retrieveContentManagerInfoById(TeamsIdentifier id, SecuritySession session) {
        String name = System.getProperty("host.contentmanager." + id.asString());
        return name == null ? null : new ContentManagerInfo(id.asString(), name);
    }
}
