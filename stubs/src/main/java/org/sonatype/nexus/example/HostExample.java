// Stand-in for the host: starts the plug-in's beans beside the host's own, as the host does, and runs one task
// the way the host's scheduler does. Arguments: TYPE_ID REPOSITORY_NAME [field=value ...]
package org.sonatype.nexus.example;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.licensing.feature.LicenseFeatureVerifier;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.common.app.ApplicationVersion;
import org.sonatype.nexus.common.node.DeploymentAccess;
import org.sonatype.nexus.common.node.NodeAccess;
import org.sonatype.nexus.formfields.FormField;
import org.sonatype.nexus.repository.Format;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.RepositoryTaskSupport;
import org.sonatype.nexus.repository.Type;
import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.types.HostedType;
import org.sonatype.nexus.repository.types.ProxyType;
import org.sonatype.nexus.repository.upload.UploadHandler;
import org.sonatype.nexus.repository.upload.UploadManager;
import org.sonatype.nexus.scheduling.Task;
import org.sonatype.nexus.scheduling.TaskConfiguration;
import org.sonatype.nexus.scheduling.TaskDescriptorSupport;
import org.sonatype.nexus.security.ClientInfoProvider;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.stereotype.Component;

public class HostExample
{
  public static final String WORK_DIRECTORY_PROPERTY = "host.workDirectory";

  private static final Logger log = LoggerFactory.getLogger(HostExample.class);

  @Qualifier("raw")
  static class RawUploadHandler
      implements UploadHandler
  {
    @Override
    public boolean supportsExportImport() {
      return true;
    }
  }

  public static void main(final String[] args) {
    if (args.length < 2) {
      log.error("Usage: TYPE_ID REPOSITORY_NAME [field=value ...]");
      return;
    }
    Path workDirectory = Paths.get(System.getProperty(WORK_DIRECTORY_PROPERTY, "target/host-work"));
    try (AnnotationConfigApplicationContext context = start(workDirectory)) {
      Task task = createTask(context, args);
      if (task != null) {
        log.info("Running {}", task.getMessage());
        task.call();
        log.info("Task {} finished", args[0]);
      }
    }
    catch (Exception e) {
      log.error("Task {} failed", args[0], e);
    }
  }

  /**
   * Starts the Pro edition with a file blob store under the work directory and two raw
   * repositories on it, raw-hosted and raw-proxy.
   */
  public static AnnotationConfigApplicationContext start(final Path workDirectory) {
    AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
    context.getEnvironment().getPropertySources()
        .addFirst(new MapPropertySource("host", Map.of(ConditionalOnEdition.EDITION_PROPERTY, "pro")));

    BlobStore blobStore = new BlobStore("default", workDirectory.resolve("blobs/default"));
    BlobStoreManager blobStoreManager = new BlobStoreManager(blobStore);
    ClientInfoProvider clientInfoProvider = new ClientInfoProvider();
    HostedType hostedType = new HostedType();
    ProxyType proxyType = new ProxyType();
    RepositoryManager repositoryManager = new RepositoryManager();
    repositoryManager.add(repository("raw-hosted", hostedType, blobStore));
    repositoryManager.add(repository("raw-proxy", proxyType, blobStore));

    ConfigurableListableBeanFactory beans = context.getBeanFactory();
    beans.registerSingleton("repositoryManager", repositoryManager);
    beans.registerSingleton("hostedType", hostedType);
    beans.registerSingleton("proxyType", proxyType);
    beans.registerSingleton("deploymentAccess", new DeploymentAccess("example-deployment"));
    beans.registerSingleton("nodeAccess", new NodeAccess("example-cluster"));
    beans.registerSingleton("applicationVersion", new ApplicationVersion("3.0.0-example"));
    beans.registerSingleton("clientInfoProvider", clientInfoProvider);
    beans.registerSingleton("blobStoreManager", blobStoreManager);
    beans.registerSingleton("uploadManager", new UploadManager(blobStoreManager, clientInfoProvider));
    beans.registerSingleton("raw", new RawUploadHandler());
    beans.registerSingleton("licenseFeatureVerifier", new LicenseFeatureVerifier());

    ClassPathBeanDefinitionScanner scanner = new ClassPathBeanDefinitionScanner(context, false);
    scanner.addIncludeFilter(new AnnotationTypeFilter(Component.class));
    scanner.scan("com.telralix.nexus");
    context.refresh();
    return context;
  }

  /**
   * Creates the task of the type, configured as the scheduler does it; null when the type is unknown
   * or a required field has no value.
   */
  public static Task createTask(final AnnotationConfigApplicationContext context, final String... args) {
    TaskDescriptorSupport descriptor = context.getBeansOfType(TaskDescriptorSupport.class).values().stream()
        .filter(d -> d.getId().equals(args[0]))
        .findFirst()
        .orElse(null);
    if (descriptor == null) {
      log.error("Unknown task type id {}", args[0]);
      return null;
    }
    TaskConfiguration configuration = new TaskConfiguration();
    descriptor.initializeConfiguration(configuration);
    configuration.setString(RepositoryTaskSupport.REPOSITORY_NAME_FIELD_ID, args[1]);
    for (int i = 2; i < args.length; i++) {
      String[] field = args[i].split("=", 2);
      configuration.setString(field[0], field.length > 1 ? field[1] : "");
    }
    for (FormField<?> field : descriptor.getFormFields()) {
      if (Boolean.TRUE.equals(field.getAttributes().get("required")) && configuration.getString(field.getId()) == null) {
        log.error("Task {} needs a value for {}", args[0], field.getId());
        return null;
      }
    }
    Task task = context.getBean(descriptor.getType());
    task.configure(configuration);
    return task;
  }

  private static Repository repository(final String name, final Type type, final BlobStore blobStore) {
    Repository repository = new Repository(name, type, new Format("raw"),
        new Configuration(Map.of("storage", Map.of("blobStoreName", blobStore.getName()))));
    repository.attach(new ContentFacet(repository, blobStore));
    return repository;
  }
}
