/*
 * Tests the attribute match through checkExistingUser on an authenticator built by the factory.
 * Each check call stubs a flow context whose user search yields three users with attribute values
 * empty, 7 and 42, then looks up one brokered attribute value.
 */
package fi.quaretro.keycloak.authentication;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import java.util.Map;
import java.util.stream.Stream;

import org.junit.Test;
import org.keycloak.authentication.AuthenticationFlowContext;
import org.keycloak.authentication.authenticators.broker.util.ExistingUserInfo;
import org.keycloak.broker.provider.BrokeredIdentityContext;
import org.keycloak.models.AuthenticatorConfigModel;
import org.keycloak.models.UserModel;

public class CreateUserIfUniqueByAttributeAuthenticatorTest {

    @Test
    public void linksUserWithSameAttributeValue() {
        // Each user mock answers its value to every call, so the user whose attribute is 42 also
        // has id 42.
        assertEquals("42", check(true, "42").getExistingUserId());
    }

    @Test
    public void findsNoUserForUnknownOrEmptyValueOrWithoutConfig() {
        assertNull(check(true, "9"));
        // An empty value matches no one, even though the first user's attribute is empty.
        assertNull(check(true, ""));
        // With no config there is no attribute name, so even 42 is not matched.
        assertNull(check(false, "42"));
    }

    private static ExistingUserInfo check(boolean configured, String value) {
        AuthenticationFlowContext context = mock(AuthenticationFlowContext.class, RETURNS_DEEP_STUBS);
        // Each mock answers one value to every call
        when(context.getAuthenticatorConfig())
                .thenReturn(configured ? mock(AuthenticatorConfigModel.class, i -> Map.of("match.attribute.name", "code")) : null);
        when(context.getSession().users().getUsersStream(any(), eq(false)))
                .thenReturn(Stream.of(mock(UserModel.class, i -> ""), mock(UserModel.class, i -> "7"), mock(UserModel.class, i -> "42")));
        BrokeredIdentityContext broker = new BrokeredIdentityContext("x");
        broker.setUserAttribute("code", value);
        return new CreateUserIfUniqueByAttributeAuthenticatorFactory().create(null).checkExistingUser(context, "x", null, broker);
    }

}
