/*
 * Carries the five inputs of one authorization check in final fields that are set once by the
 * constructor: the principal, the resource name, the operation, and the JAX-RS and servlet request
 * objects. No argument is checked, so any may be null. The example and the tests pass null for the
 * servlet request, and null for the resource on global, exporter and schema-read requests.
 */
package io.confluent.kafka.schemaregistry.security.authorizer;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.container.ContainerRequestContext;

/**
 * A request to authorize: who asks for which operation on which resource, and the REST request.
 */
public class AuthorizeRequest {

  private final Principal user;
  private final String resourceName;
  private final SchemaRegistryResourceOperation operation;
  /**
   * Null unless the request is a schema read, in the example and the tests, where it supplies the
   * path and the id and subject parameters.
   */
  private final ContainerRequestContext containerRequestContext;
  private final HttpServletRequest httpServletRequest;

  public AuthorizeRequest(Principal user, String resourceName,
      SchemaRegistryResourceOperation operation,
      ContainerRequestContext containerRequestContext, HttpServletRequest httpServletRequest) {
    this.user = user;
    this.resourceName = resourceName;
    this.operation = operation;
    this.containerRequestContext = containerRequestContext;
    this.httpServletRequest = httpServletRequest;
  }

  public Principal getUser() {
    return user;
  }

  public String getResourceName() {
    return resourceName;
  }

  public SchemaRegistryResourceOperation getSchemaRegistryResourceOperation() {
    return operation;
  }

  public ContainerRequestContext getContainerRequestContext() {
    return containerRequestContext;
  }

  public HttpServletRequest getHttpServletRequest() {
    return httpServletRequest;
  }
}
