/*
 * Lists eleven operations and groups some of them into unmodifiable EnumSet-backed sets that
 * callers can iterate or test for membership. SUBJECT_READ is in both subject sets. SCHEMA_READ,
 * EXPORTER_ACCESS, IMPORTER_ACCESS and EVENTS_CONTEXT_ACCESS belong to no set.
 */
package io.confluent.kafka.schemaregistry.security.authorizer;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * The operations a request may ask for, and the groups that the authorizer dispatches on.
 */
public enum SchemaRegistryResourceOperation {
  SCHEMA_READ,
  SUBJECT_READ,
  SUBJECT_WRITE,
  SUBJECT_DELETE,
  KEK_READ,
  KEK_WRITE,
  GLOBAL_READ,
  GLOBAL_WRITE,
  EXPORTER_ACCESS,
  IMPORTER_ACCESS,
  EVENTS_CONTEXT_ACCESS;

  /**
   * EnumSet iterates in declaration order, so the example's forEach grants READ, WRITE and then
   * DELETE.
   */
  public static final Set<SchemaRegistryResourceOperation> SUBJECT_RESOURCE_OPERATIONS =
      Collections.unmodifiableSet(EnumSet.of(SUBJECT_READ, SUBJECT_WRITE, SUBJECT_DELETE));

  public static final Set<SchemaRegistryResourceOperation> SUBJECT_RESOURCE_READ_OPERATIONS =
      Collections.unmodifiableSet(EnumSet.of(SUBJECT_READ));

  public static final Set<SchemaRegistryResourceOperation> KEK_RESOURCE_OPERATIONS =
      Collections.unmodifiableSet(EnumSet.of(KEK_READ, KEK_WRITE));

  public static final Set<SchemaRegistryResourceOperation> GLOBAL_RESOURCE_OPERATIONS =
      Collections.unmodifiableSet(EnumSet.of(GLOBAL_READ, GLOBAL_WRITE));
}
