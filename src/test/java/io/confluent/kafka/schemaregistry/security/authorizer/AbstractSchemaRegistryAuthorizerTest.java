/*
 * Tests the grant-list authorizer through authorize, using a store that maps id 1 to orders and
 * audit and id 2 to the context-qualified subject ":.team:payments". JUnit creates a new instance
 * for each test, so every test starts with a fresh, empty grant set that the Before method
 * configures. One helper asks for alice with only an operation and a resource name. The other
 * builds a schema read with a proxied context whose path is schemas/types when no id is given. The
 * assertions fix which grants each operation group needs.
 */
package io.confluent.kafka.schemaregistry.security.authorizer;

import static io.confluent.kafka.schemaregistry.security.authorizer.AuthorizerResult.ALLOWED;
import static io.confluent.kafka.schemaregistry.security.authorizer.AuthorizerResult.DENIED;
import static io.confluent.kafka.schemaregistry.security.authorizer.SchemaRegistryResourceOperation.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import io.confluent.kafka.schemaregistry.rest.SchemaRegistryConfig;
import io.confluent.kafka.schemaregistry.security.authorizer.example.AuthorizerExample;
import io.confluent.kafka.schemaregistry.storage.SchemaRegistry;

import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

/** Runs each job of the authorizer through authorize, as the server calls it. */
public class AbstractSchemaRegistryAuthorizerTest {

  private final AuthorizerExample.GrantListAuthorizer authorizer =
      new AuthorizerExample.GrantListAuthorizer();

  @Before
  public void configure() throws AuthorizerException {
    authorizer.configure(new SchemaRegistryConfig(), new SchemaRegistry("default",
        Map.of(1, Set.of("orders", "audit"), 2, Set.of(":.team:payments"))));
  }

  private AuthorizerResult authorize(SchemaRegistryResourceOperation operation, String resource)
      throws AuthorizerException {
    return authorizer.authorize(
        new AuthorizeRequest(() -> "alice", resource, operation, null, null));
  }

  private AuthorizerResult readSchema(String id, String subject) throws AuthorizerException {
    // For example, id "1" gives "schemas/ids/1", and a null id gives "schemas/types".
    String path = id == null ? "schemas/types" : "schemas/ids/" + id;
    return authorizer.authorize(new AuthorizeRequest(() -> "alice", null, SCHEMA_READ,
        AuthorizerExample.context(path, id, subject), null));
  }

  @Test
  public void operationsReachTheirCheckWithUserResourceAndOperation() throws Exception {
    authorizer.grant("alice", SUBJECT_WRITE, "orders").grant("alice", KEK_READ, "kek1")
        .grant("alice", GLOBAL_WRITE, null).grant("bob", SUBJECT_READ, "orders");
    assertEquals(ALLOWED, authorize(SUBJECT_WRITE, "orders"));
    assertEquals(DENIED, authorize(SUBJECT_WRITE, "payments"));
    // The SUBJECT_READ grant on orders belongs to bob, and the helper always asks as alice.
    assertEquals(DENIED, authorize(SUBJECT_READ, "orders"));
    assertEquals(ALLOWED, authorize(KEK_READ, "kek1"));
    assertEquals(DENIED, authorize(KEK_WRITE, "kek1"));
    // the global check takes no resource name, so only it allows this one
    assertEquals(ALLOWED, authorize(GLOBAL_WRITE, "orders"));
    // Only GLOBAL_WRITE was granted, so GLOBAL_READ finds no key.
    assertEquals(DENIED, authorize(GLOBAL_READ, null));
    // A null operation is expected to come back DENIED rather than throw.
    assertEquals(DENIED, authorize(null, "orders"));
  }

  @Test
  public void exporterAndImporterNeedEverySubjectOperationOnAll() throws Exception {
    // Two of the three subject operations on "*" are not enough for exporter or importer access.
    authorizer.grant("alice", SUBJECT_READ, "*").grant("alice", SUBJECT_WRITE, "*");
    assertEquals(DENIED, authorize(EXPORTER_ACCESS, null));
    assertEquals(DENIED, authorize(IMPORTER_ACCESS, null));
    authorizer.grant("alice", SUBJECT_DELETE, "*");
    assertEquals(ALLOWED, authorize(EXPORTER_ACCESS, null));
    assertEquals(ALLOWED, authorize(IMPORTER_ACCESS, null));
  }

  @Test
  public void eventsContextNeedsOnlySubjectReadOnAll() throws Exception {
    assertEquals(DENIED, authorize(EVENTS_CONTEXT_ACCESS, null));
    authorizer.grant("alice", SUBJECT_READ, "*");
    assertEquals(ALLOWED, authorize(EVENTS_CONTEXT_ACCESS, null));
    // SUBJECT_READ on "*" alone opens the events context but not the exporter.
    assertEquals(DENIED, authorize(EXPORTER_ACCESS, null));
  }

  @Test
  public void schemaIdReadFollowsAReadableSubjectOrContext() throws Exception {
    assertEquals(DENIED, readSchema("1", null));
    assertEquals(DENIED, readSchema("2", null));
    authorizer.grant("alice", SUBJECT_READ, "audit").grant("alice", SUBJECT_READ, ".team");
    // Id 1 is used by orders and audit; read access to one of them, audit, is enough.
    assertEquals(ALLOWED, readSchema("1", null));
    // With the subject parameter "orders", the store returns only orders, which alice can't read,
    // so the readable audit no longer counts.
    assertEquals(DENIED, readSchema("1", "orders"));
    // The ".team" grant matches the context of ":.team:payments", the only subject of id 2.
    assertEquals(ALLOWED, readSchema("2", null));
  }

  @Test
  public void schemaTypesNeedNoIdWhileBadOrUnknownIdsFail() throws Exception {
    // The types path carries no id, so it is allowed without any grant.
    assertEquals(ALLOWED, readSchema(null, null));
    // A non-numeric id is expected to be denied rather than throw.
    assertEquals(DENIED, readSchema("abc", null));
    // Id 99 maps to no subjects, and the authorizer is expected to throw instead of answering.
    assertThrows(SchemaNotFoundAuthorizerException.class, () -> readSchema("99", null));
  }
}
