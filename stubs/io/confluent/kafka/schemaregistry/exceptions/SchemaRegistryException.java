package io.confluent.kafka.schemaregistry.exceptions;

/**
 * Stand-in for the Schema Registry server's class of the same name: a checked exception.
 */
public class SchemaRegistryException extends Exception {
}
