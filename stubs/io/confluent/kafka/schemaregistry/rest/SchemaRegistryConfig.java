package io.confluent.kafka.schemaregistry.rest;

/**
 * Stand-in for the Schema Registry server's configuration; the authorizer reads nothing from it.
 */
public class SchemaRegistryConfig {
}
