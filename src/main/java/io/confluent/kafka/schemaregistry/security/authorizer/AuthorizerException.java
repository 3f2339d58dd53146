package io.confluent.kafka.schemaregistry.security.authorizer;

/**
 * Thrown when an authorizer cannot be configured or cannot decide a request.
 */
public class AuthorizerException extends Exception {

  public AuthorizerException(String message) {
    super(message);
  }
}
