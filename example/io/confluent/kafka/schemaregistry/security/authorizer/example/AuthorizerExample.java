/*
 * Builds a grant-list authorizer, grants two users a fixed set of rights and prints the result of
 * authorize for each user across subject, KEK, global, exporter, importer, events-context and
 * schema-read requests. Each grant is stored as a space-joined string of user, operation name and
 * resource. Each authorizeXxxOperation override rebuilds such a string and looks it up. Schema
 * reads carry a proxied request context from which the path and id can be read. main configures
 * the authorizer with an in-memory store before asking, and a failed ask prints its exception
 * instead of ending the loop.
 */
package io.confluent.kafka.schemaregistry.security.authorizer.example;

import static io.confluent.kafka.schemaregistry.security.authorizer.SchemaRegistryResourceOperation.*;

import io.confluent.kafka.schemaregistry.rest.SchemaRegistryConfig;
import io.confluent.kafka.schemaregistry.security.authorizer.*;
import io.confluent.kafka.schemaregistry.storage.SchemaRegistry;

import java.lang.reflect.Proxy;
import java.security.Principal;
import java.util.*;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.UriInfo;

/** Plays the server's part with a grant-list authorizer: every kind of request, two users. */
public class AuthorizerExample {

  /** An authorizer of the user's kind: allows what its grant list holds, denies the rest. */
  public static class GrantListAuthorizer extends AbstractSchemaRegistryAuthorizer {

    /**
     * Keys look like "alice SUBJECT_WRITE orders"; String.join writes a null resource as "null",
     * so a grant with a null resource matches only a check with a null resource.
     */
    private final Set<String> grants = new HashSet<>();

    public GrantListAuthorizer grant(String user, SchemaRegistryResourceOperation operation,
        String resource) {
      // Returns this so that grants can be chained, as main and the tests do.
      grants.add(String.join(" ", user, operation.name(), resource));
      return this;
    }

    /**
     * Only an exact string match allows; "*" has no meaning here beyond being the literal resource
     * "*".
     */
    private AuthorizerResult check(String... grant) {
      return grants.contains(String.join(" ", grant))
          ? AuthorizerResult.ALLOWED : AuthorizerResult.DENIED;
    }

    @Override
    public AuthorizerResult authorizeGlobalOperation(String user,
        SchemaRegistryResourceOperation operation, AuthorizeRequest authorizeRequest) {
      // Global checks always pass null as the resource, so grant("alice", GLOBAL_READ, null),
      // stored as "alice GLOBAL_READ null", is the only kind of grant that matches them.
      return check(user, operation.name(), null);
    }

    @Override
    public AuthorizerResult authorizeSubjectOperation(String user, String subject,
        SchemaRegistryResourceOperation operation, AuthorizeRequest authorizeRequest) {
      return check(user, operation.name(), subject);
    }

    @Override
    public AuthorizerResult authorizeKekOperation(String user, String kek,
        SchemaRegistryResourceOperation operation, AuthorizeRequest authorizeRequest) {
      return check(user, operation.name(), kek);
    }
  }

  /** A request context as the server hands it over: its path, id and subject parameters. */
  public static ContainerRequestContext context(String path, String id, String subject) {
    // Maps method names to return values; the id and subject become single-key multivalued maps,
    // as path and query parameters are read.
    Map<String, Object> parameters = Map.of("getPath", path,
        "getPathParameters", new MultivaluedHashMap<>(Collections.singletonMap("id", id)),
        "getQueryParameters",
        new MultivaluedHashMap<>(Collections.singletonMap("subject", subject)));
    // Any method not in the map returns the proxy itself, and since the proxy also implements
    // UriInfo, getUriInfo() hands back an object whose getPath() answers from the map.
    return (ContainerRequestContext) Proxy.newProxyInstance(
        AuthorizerExample.class.getClassLoader(),
        new Class<?>[] {ContainerRequestContext.class, UriInfo.class},
        (proxy, method, args) -> parameters.getOrDefault(method.getName(), proxy));
  }

  public static void main(String[] args) throws AuthorizerException {
    GrantListAuthorizer authorizer = new GrantListAuthorizer();
    // Grants alice SUBJECT_READ, SUBJECT_WRITE and SUBJECT_DELETE on "*", the set that exporter
    // and importer access need according to the tests.
    SUBJECT_RESOURCE_OPERATIONS.forEach(operation -> authorizer.grant("alice", operation, "*"));
    authorizer.grant("alice", SUBJECT_WRITE, "orders").grant("alice", SUBJECT_READ, "orders")
        .grant("alice", KEK_READ, "kek1").grant("alice", GLOBAL_READ, null)
        .grant("bob", SUBJECT_READ, "*").grant("bob", SUBJECT_READ, ".team");
    // Id 2's subject ":.team:payments" lies in context ".team", which is the resource of bob's
    // second grant.
    authorizer.configure(new SchemaRegistryConfig(), new SchemaRegistry("default",
        Map.of(1, Set.of("orders"), 2, Set.of(":.team:payments"))));
    for (String name : List.of("alice", "bob")) {
      Principal user = () -> name;
      ask(authorizer, user, SUBJECT_WRITE, "orders", null);
      ask(authorizer, user, KEK_READ, "kek1", null);
      List.of(GLOBAL_READ, EXPORTER_ACCESS, IMPORTER_ACCESS, EVENTS_CONTEXT_ACCESS)
          .forEach(operation -> ask(authorizer, user, operation, null, null));
      ask(authorizer, user, SCHEMA_READ, null, context("schemas/types", null, null));
      // Ids 1 and 2 are in the store, "abc" isn't a number and 99 has no subjects; the tests
      // expect 99 to throw SchemaNotFoundAuthorizerException, which ask prints.
      List.of("1", "2", "abc", "99").forEach(id ->
          ask(authorizer, user, SCHEMA_READ, null, context("schemas/ids/" + id, id, null)));
    }
    authorizer.shutdown();
  }

  private static void ask(GrantListAuthorizer authorizer, Principal user,
      SchemaRegistryResourceOperation operation, String resource, ContainerRequestContext context) {
    // Labels a schema read by its request path and any other request by its resource name.
    String what = context != null ? context.getUriInfo().getPath() : resource;
    System.out.print(user.getName() + " " + operation + (what != null ? " " + what : "") + ": ");
    try {
      System.out.println(authorizer.authorize(
          new AuthorizeRequest(user, resource, operation, context, null)));
    } catch (AuthorizerException e) {
      // Printing instead of rethrowing lets the remaining asks for both users still run.
      System.out.println(e);
    }
  }
}
