package io.confluent.kafka.schemaregistry.storage;

import io.confluent.kafka.schemaregistry.exceptions.SchemaRegistryException;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Schema Registry server's store: an in-memory map from schema id to the
 * subjects that use it, under one tenant.
 */
public class SchemaRegistry {

  private final String tenant;
  private final Map<Integer, Set<String>> subjectsById;

  public SchemaRegistry(String tenant, Map<Integer, Set<String>> subjectsById) {
    this.tenant = tenant;
    this.subjectsById = subjectsById;
  }

  public String tenant() {
    return tenant;
  }

  /**
   * The subjects that use the id; with a subject given, only that subject if it uses the id.
   */
  public Set<String> listSubjectsForId(int id, String subject, boolean lookupDeletedSchema)
      throws SchemaRegistryException {
    Set<String> subjects = subjectsById.getOrDefault(id, Collections.emptySet());
    if (subject == null) {
      return subjects;
    }
    return subjects.contains(subject) ? Collections.singleton(subject) : Collections.emptySet();
  }
}
