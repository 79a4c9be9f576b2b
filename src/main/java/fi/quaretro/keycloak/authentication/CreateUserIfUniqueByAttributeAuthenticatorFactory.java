/*
 * Registers a Keycloak broker-flow authenticator that keeps the parent factory's settings and adds
 * one string setting naming the user attribute to match; each create call returns a new
 * authenticator and ignores the session.
 */
package fi.quaretro.keycloak.authentication;

import java.util.ArrayList;
import java.util.List;

import org.keycloak.authentication.authenticators.broker.IdpCreateUserIfUniqueAuthenticatorFactory;
import org.keycloak.models.KeycloakSession;
import org.keycloak.provider.ProviderConfigProperty;

/** Creates {@link CreateUserIfUniqueByAttributeAuthenticator} for Keycloak. */
public class CreateUserIfUniqueByAttributeAuthenticatorFactory extends IdpCreateUserIfUniqueAuthenticatorFactory {

    @Override
    public String getId() {
        // Flows that use this step refer to it by this id string.
        return "create-user-if-unique-by-attribute";
    }

    @Override
    public String getDisplayType() {
        return "Create User If Unique By Attribute";
    }

    @Override
    public String getHelpText() {
        return "Links to the user with the same attribute value.";
    }

    @Override
    public CreateUserIfUniqueByAttributeAuthenticator create(KeycloakSession session) {
        return new CreateUserIfUniqueByAttributeAuthenticator();
    }

    @Override
    public List<ProviderConfigProperty> getConfigProperties() {
        // The parent's properties are copied into a new list before the extra one is added.
        List<ProviderConfigProperty> properties = new ArrayList<>(super.getConfigProperties());
        properties.add(new ProviderConfigProperty("match.attribute.name", "Match attribute name",
                "User attribute to match.", ProviderConfigProperty.STRING_TYPE, null));
        return properties;
    }

}
