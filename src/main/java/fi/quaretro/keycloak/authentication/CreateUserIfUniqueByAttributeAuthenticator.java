/*
 * Looks for an existing realm user whose configured attribute equals the value the identity
 * provider sent, instead of matching by username or email. Returning null tells the inherited
 * create-if-unique flow that no existing user was found.
 */
package fi.quaretro.keycloak.authentication;

import org.keycloak.authentication.AuthenticationFlowContext;
import org.keycloak.authentication.authenticators.broker.IdpCreateUserIfUniqueAuthenticator;
import org.keycloak.authentication.authenticators.broker.util.ExistingUserInfo;
import org.keycloak.authentication.authenticators.broker.util.SerializedBrokeredIdentityContext;
import org.keycloak.broker.provider.BrokeredIdentityContext;
import org.keycloak.models.AuthenticatorConfigModel;
import org.keycloak.models.UserModel;

public class CreateUserIfUniqueByAttributeAuthenticator extends IdpCreateUserIfUniqueAuthenticator {

    @Override
    protected ExistingUserInfo checkExistingUser(AuthenticationFlowContext context, String username, SerializedBrokeredIdentityContext serializedCtx,
                                                 BrokeredIdentityContext brokerContext) {
        
        AuthenticatorConfigModel config = context.getAuthenticatorConfig();
        // The attribute name comes from the authenticator config key "match.attribute.name", and a
        // missing config also gives null.
        String userAttributeName = config != null? config.getConfig().get("match.attribute.name") : null;
        
        // Without a configured attribute, matching is switched off and every brokered login counts
        // as having no existing user.
        if (userAttributeName == null || userAttributeName.isEmpty()) {
            return null;
        }
        
        String mergeAttributeValue = brokerContext.getUserAttribute(userAttributeName);
        // An identity without this attribute, or with an empty value, never matches anyone.
        if (mergeAttributeValue == null || mergeAttributeValue.isEmpty()) {
            return null;
        }

        // First realm user whose attribute matches the value supplied by the identity provider
        UserModel existingUser = context.getSession().users().getUsersStream(context.getRealm(), false)
                .filter(user -> mergeAttributeValue.equals(user.getFirstAttribute(userAttributeName)))
                .findFirst()
                .orElse(null);
        
        if (existingUser != null) {
            // The match is reported as an "email" duplicate carrying the stored email, whichever
            // attribute actually matched.
            return new ExistingUserInfo(existingUser.getId(), "email", existingUser.getEmail());
        }
        
        return null;
    }

}
