package io.confluent.kafka.schemaregistry.security.authorizer;

import io.confluent.kafka.schemaregistry.exceptions.SchemaRegistryException;
import io.confluent.kafka.schemaregistry.rest.SchemaRegistryConfig;
import io.confluent.kafka.schemaregistry.storage.SchemaRegistry;
import io.confluent.kafka.schemaregistry.utils.QualifiedSubject;

import java.security.Principal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An abstract authorizer that dispatches each request by its operation type to global,
 * subject or KEK checks implemented by subclasses, and derives exporter, importer,
 * events-context and schema id lookup checks from subject permissions.
 */
public abstract class AbstractSchemaRegistryAuthorizer implements SchemaRegistryAuthorizer {

  private static final Logger log = LoggerFactory.getLogger(AbstractSchemaRegistryAuthorizer.class);

  private SchemaRegistry schemaRegistry;

  /**
   * Configure this authorizer.
   * @param config Schema Registry configuration
   * @param schemaRegistry Schema Registry used for schema id lookups
   */
  @Override
  public void configure(SchemaRegistryConfig config, SchemaRegistry schemaRegistry)
      throws AuthorizerException {
    // This must be set before any SCHEMA_READ request is authorized, since the id lookup and
    // subjectReadRequest both dereference it.
    this.schemaRegistry = schemaRegistry;
  }

  protected SchemaRegistry schemaRegistry() {
    return schemaRegistry;
  }

  /**
   * Authorize an operation
   * @param authorizeRequest Request to authorize.
   * @return Authorizer result indicating if authorization is allowed or denied.
   */
  @Override
  public final AuthorizerResult authorize(AuthorizeRequest authorizeRequest)
      throws AuthorizerException {

    SchemaRegistryResourceOperation schemaRegistryResourceOperation
        = authorizeRequest.getSchemaRegistryResourceOperation();

    Principal principal = authorizeRequest.getUser();

    // The name may be null, which is why the debug log below falls back to "N/A".
    String user = principal.getName();

    // SCHEMA_READ is tested before the operation sets. Schema id reads are therefore always
    // decided by the id lookup, not by a permission check on the resource name.
    if (SchemaRegistryResourceOperation.SCHEMA_READ.equals(schemaRegistryResourceOperation)) {
      final String subject = authorizeRequest.getResourceName();
      AuthorizerResult result = authorizeSchemaIdLookup(principal, authorizeRequest);
      log.debug(
          "Authorization of schema ID lookup {} for user {} and subject {}",
          result.toString(), user != null ? user : "N/A", subject != null ? subject : "N/A"
      );
      return result;
    } else if (
        SchemaRegistryResourceOperation.SUBJECT_RESOURCE_OPERATIONS
            .contains(schemaRegistryResourceOperation)
    ) {
      final String subject = authorizeRequest.getResourceName();
      return authorizeSubjectOperation(user, subject, schemaRegistryResourceOperation,
          authorizeRequest);
    } else if (
        SchemaRegistryResourceOperation.KEK_RESOURCE_OPERATIONS
            .contains(schemaRegistryResourceOperation)
    ) {
      final String kekName = authorizeRequest.getResourceName();
      return authorizeKekOperation(user, kekName, schemaRegistryResourceOperation,
          authorizeRequest);
    } else if (
        SchemaRegistryResourceOperation.GLOBAL_RESOURCE_OPERATIONS
            .contains(schemaRegistryResourceOperation)
    ) {
      return authorizeGlobalOperation(user, schemaRegistryResourceOperation, authorizeRequest);
    } else if (SchemaRegistryResourceOperation.EXPORTER_ACCESS.equals(
        schemaRegistryResourceOperation)) {
      return authorizeExporterOperation(principal, authorizeRequest);
    } else if (SchemaRegistryResourceOperation.IMPORTER_ACCESS.equals(
        schemaRegistryResourceOperation)) {
      return authorizeImporterOperation(principal, authorizeRequest);
    } else if (SchemaRegistryResourceOperation.EVENTS_CONTEXT_ACCESS.equals(
        schemaRegistryResourceOperation)) {
      return authorizeEventsContextOperation(principal, authorizeRequest);
    } else {
      // Any operation that belongs to none of the known groups is denied by default.
      return AuthorizerResult.DENIED;
    }
  }

  @Override
  public void shutdown() {
  }

  /**
   * Get authorization result for global Schema Registry operation.
   *
   * @param user Username
   * @param operation SchemaRegistryResourceOperation
   * @param authorizeRequest AuthorizeRequest
   * @return Authorizer Result indicating if the operation is allowed or denied.
   */
  public abstract AuthorizerResult authorizeGlobalOperation(
      String user,
      SchemaRegistryResourceOperation operation,
      AuthorizeRequest authorizeRequest
  );

  /**
   * Get authorization result for subject-based Schema Registry operation.
   *
   * @param user Username
   * @param subject Subject
   * @param operation SchemaRegistryResourceOperation
   * @param authorizeRequest AuthorizeRequest
   * @return Authorizer Result indicating if the operation is allowed or denied.
   */
  public abstract AuthorizerResult authorizeSubjectOperation(
      String user,
      String subject,
      SchemaRegistryResourceOperation operation,
      AuthorizeRequest authorizeRequest
  );

  /**
   * Get authorization result for KEK-operation.
   *
   * @param user Username
   * @param kek KEK name
   * @param operation SchemaRegistryResourceOperation
   * @param authorizeRequest AuthorizeRequest
   * @return Authorizer Result indicating if the operation is allowed or denied.
   */
  public abstract AuthorizerResult authorizeKekOperation(
      String user,
      String kek,
      SchemaRegistryResourceOperation operation,
      AuthorizeRequest authorizeRequest
  );

  /**
   * Check whether the given user is allowed to access exporters, which requires
   * every subject operation on all subjects.
   *
   * @param principal User Principal
   * @return Authorizer Result indicating whether this operation is allowed or
   *         denied.
   */
  private final AuthorizerResult authorizeExporterOperation(
      Principal principal,
      AuthorizeRequest authorizeRequest
  ) throws AuthorizerException {
    // Check every subject operation on all subjects
    List<AuthorizeRequest> requests = new ArrayList<>();
    for (SchemaRegistryResourceOperation op
        : SchemaRegistryResourceOperation.SUBJECT_RESOURCE_OPERATIONS) {
      // Each request keeps the caller's user and request contexts and only swaps in "*" and the
      // operation.
      requests.add(
          new AuthorizeRequest(
              authorizeRequest.getUser(),
              "*",
              op,
              authorizeRequest.getContainerRequestContext(),
              authorizeRequest.getHttpServletRequest()
          ));
    }
    // Every operation must be allowed on "*". The operation set must stay non-empty, because
    // allMatch on an empty result list yields ALLOWED.
    return bulkAuthorize(principal, requests).stream()
        .allMatch(AuthorizerResult.ALLOWED::equals)
        ? AuthorizerResult.ALLOWED
        : AuthorizerResult.DENIED;
  }

  /**
   * Check whether the given user is allowed to access importers, which requires
   * every subject operation on all subjects.
   *
   * @param principal User Principal
   * @return Authorizer Result indicating whether this operation is allowed or
   *         denied.
   */
  private final AuthorizerResult authorizeImporterOperation(
      Principal principal,
      AuthorizeRequest authorizeRequest
  ) throws AuthorizerException {
    // Check every subject operation on all subjects
    List<AuthorizeRequest> requests = new ArrayList<>();
    for (SchemaRegistryResourceOperation op
        : SchemaRegistryResourceOperation.SUBJECT_RESOURCE_OPERATIONS) {
      requests.add(
          new AuthorizeRequest(
              authorizeRequest.getUser(),
              "*",
              op,
              authorizeRequest.getContainerRequestContext(),
              authorizeRequest.getHttpServletRequest()
          ));
    }
    // Importers need the same full set of subject permissions on "*" as exporters, and the same
    // non-empty rule applies.
    return bulkAuthorize(principal, requests).stream()
        .allMatch(AuthorizerResult.ALLOWED::equals)
        ? AuthorizerResult.ALLOWED
        : AuthorizerResult.DENIED;
  }

  /**
   * Grants events context access only if every subject read operation is allowed on all subjects.
   */
  private final AuthorizerResult authorizeEventsContextOperation(
      Principal principal,
      AuthorizeRequest authorizeRequest
  ) throws AuthorizerException {
    // Check every subject read operation on all subjects
    List<AuthorizeRequest> requests = new ArrayList<>();
    // Only read operations are required here, unlike exporter and importer access, which require
    // every subject operation.
    for (SchemaRegistryResourceOperation op
        : SchemaRegistryResourceOperation.SUBJECT_RESOURCE_READ_OPERATIONS) {
      requests.add(
          new AuthorizeRequest(
              authorizeRequest.getUser(),
              "*",
              op,
              authorizeRequest.getContainerRequestContext(),
              authorizeRequest.getHttpServletRequest()
          ));
    }
    // As with exporters, an empty read operation set would make allMatch return ALLOWED.
    return bulkAuthorize(principal, requests).stream()
        .allMatch(AuthorizerResult.ALLOWED::equals)
        ? AuthorizerResult.ALLOWED
        : AuthorizerResult.DENIED;
  }

  /**
   * Check whether the given user is allowed to look up the schema with the requested id.
   *
   * @param principal User Principal
   * @return Authorizer Result indicating whether this operation is allowed or
   *         denied.
   */
  public final AuthorizerResult authorizeSchemaIdLookup(
      Principal principal,
      AuthorizeRequest authorizeRequest
  ) throws AuthorizerException {
    UriInfo uriInfo = authorizeRequest.getContainerRequestContext().getUriInfo();
    // The schema types listing carries no id, so it is allowed here before any id parsing is
    // attempted.
    if ("schemas/types".equals(uriInfo.getPath())) {
      // allow list of schema types
      return AuthorizerResult.ALLOWED;
    }

    // first decode the schemaId and see if there is a subject limit
    String schemaId = uriInfo.getPathParameters().getFirst("id");
    final String subjectParam = uriInfo.getQueryParameters().getFirst("subject");

    Set<String> subjects;
    try {
      // A null or non-numeric id throws NumberFormatException from Integer.parseInt and is turned
      // into DENIED. The subjectParam value is passed as given, and may be null when the query has
      // no subject.
      subjects = schemaRegistry.listSubjectsForId(Integer.parseInt(schemaId), subjectParam, true);
      // A null or empty subject set never reaches the permission checks below.
      if (subjects == null || subjects.isEmpty()) {
        throw new SchemaNotFoundAuthorizerException(
            "schema subject not found for id=" + schemaId);
      }
    } catch (SchemaRegistryException | NumberFormatException e) {
      log.warn("Failed to lookup schemaId {} under subject {}", schemaId, subjectParam);
      return AuthorizerResult.DENIED;
    }

    // allow if read is permitted on any subject using this schema
    List<AuthorizeRequest> authorizeRequests =
        subjects.stream()
            .flatMap(subject -> subjectReadRequest(subject, authorizeRequest))
            .collect(Collectors.toList());
    // Reading the schema is allowed if any one subject using it, or its context, is readable. An
    // empty request list yields DENIED.
    return bulkAuthorize(principal, authorizeRequests).stream()
        .anyMatch(AuthorizerResult.ALLOWED::equals)
        ? AuthorizerResult.ALLOWED
        : AuthorizerResult.DENIED;
  }

  public String getAuthorizationSubject(String subject) {
    return subject;
  }

  /**
   * Builds one or two SUBJECT_READ requests for a subject: one on the subject itself, plus one on
   * its normalized context when that context is not the default.
   */
  protected Stream<AuthorizeRequest> subjectReadRequest(
      String subject,
      AuthorizeRequest original
  ) {
    List<AuthorizeRequest> requests = new ArrayList<>();
    requests.add(
        new AuthorizeRequest(
            original.getUser(),
            subject,
            SchemaRegistryResourceOperation.SUBJECT_READ,
            original.getContainerRequestContext(),
            original.getHttpServletRequest()
        )
    );

    // The subject is qualified with the registry's tenant so that its context can be read. A
    // subject in the default context "." yields only the subject-level request.
    QualifiedSubject qs = QualifiedSubject.create(
        schemaRegistry().tenant(),
        subject
    );

    String context = qs.getContext();
    // For a non-default context, a second SUBJECT_READ request on the normalized context name is
    // added. Because the id lookup uses anyMatch, read permission on the context alone is enough
    // to allow the lookup.
    if (!".".equals(context)) {
      // also check read permission on the subject's normalized context
      String normalizedContext = QualifiedSubject.normalizeContext(context);
      requests.add(
          new AuthorizeRequest(
              original.getUser(),
              normalizedContext,
              SchemaRegistryResourceOperation.SUBJECT_READ,
              original.getContainerRequestContext(),
              original.getHttpServletRequest()
          )
      );
    }
    return requests.stream();
  }
}
