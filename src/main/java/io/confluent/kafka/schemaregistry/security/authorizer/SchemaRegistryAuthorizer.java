package io.confluent.kafka.schemaregistry.security.authorizer;

import io.confluent.kafka.schemaregistry.rest.SchemaRegistryConfig;
import io.confluent.kafka.schemaregistry.storage.SchemaRegistry;

import java.security.Principal;
import java.util.ArrayList;
import java.util.List;

/**
 * An authorizer that the Schema Registry loads, configures and asks about each request.
 */
public interface SchemaRegistryAuthorizer {

  void configure(SchemaRegistryConfig config, SchemaRegistry schemaRegistry)
      throws AuthorizerException;

  AuthorizerResult authorize(AuthorizeRequest authorizeRequest) throws AuthorizerException;

  void shutdown();

  /**
   * Authorize several requests of one user.
   * @return one result a request, in the order of the requests.
   */
  default List<AuthorizerResult> bulkAuthorize(Principal principal,
      List<AuthorizeRequest> requests) throws AuthorizerException {
    List<AuthorizerResult> results = new ArrayList<>();
    for (AuthorizeRequest request : requests) {
      results.add(authorize(request));
    }
    return results;
  }
}
