package io.confluent.kafka.schemaregistry.utils;

/**
 * Stand-in for the Schema Registry server's class: a subject with its context. A subject
 * written {@code :.team:payments} lies in the context {@code .team}; any other in {@code .}.
 */
public class QualifiedSubject {

  private final String context;

  private QualifiedSubject(String context) {
    this.context = context;
  }

  public static QualifiedSubject create(String tenant, String subject) {
    int end = subject.startsWith(":") ? subject.indexOf(':', 1) : -1;
    return new QualifiedSubject(end > 1 ? normalizeContext(subject.substring(1, end)) : ".");
  }

  public String getContext() {
    return context;
  }

  /**
   * The context name with exactly one leading dot.
   */
  public static String normalizeContext(String context) {
    return "." + context.replaceFirst("^\\.+", "");
  }
}
