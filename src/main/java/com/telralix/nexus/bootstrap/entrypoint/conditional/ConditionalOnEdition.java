package com.telralix.nexus.bootstrap.entrypoint.conditional;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.context.annotation.Conditional;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * Loads the bean only in the edition it names: the Pro edition when pro is true. The environment
 * property nexus.edition says which edition runs ("pro", or anything else for the free one).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
@Conditional(ConditionalOnEdition.OnEditionCondition.class)
public @interface ConditionalOnEdition
{
  String EDITION_PROPERTY = "nexus.edition";

  // There is no default, so every use must state which edition it belongs to.
  boolean pro();

  class OnEditionCondition
      implements Condition
  {
    @Override
    public boolean matches(final ConditionContext context, final AnnotatedTypeMetadata metadata) {
      boolean pro = (Boolean) metadata.getAnnotationAttributes(ConditionalOnEdition.class.getName()).get("pro");
      // An unset nexus.edition reads as null, which equalsIgnoreCase never matches, so it runs the
      // free edition. The match ignores case, so "PRO" also counts as pro.
      return pro == "pro".equalsIgnoreCase(context.getEnvironment().getProperty(EDITION_PROPERTY));
    }
  }
}
