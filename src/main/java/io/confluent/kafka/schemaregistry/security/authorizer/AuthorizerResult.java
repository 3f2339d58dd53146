package io.confluent.kafka.schemaregistry.security.authorizer;

/**
 * The answer to an authorize request.
 */
public enum AuthorizerResult {
  ALLOWED,
  DENIED
}
