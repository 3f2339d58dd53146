package io.confluent.kafka.schemaregistry.security.authorizer;

/**
 * Thrown when a schema id has no subject, so that the server answers the request itself.
 */
public class SchemaNotFoundAuthorizerException extends AuthorizerException {

  public SchemaNotFoundAuthorizerException(String message) {
    super(message);
  }
}
