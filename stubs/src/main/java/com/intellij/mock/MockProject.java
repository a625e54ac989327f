/*
 * Stand-in (shadow) for kotlin-compiler's com.intellij.mock.MockProject, the project class of the
 * core environment, for running the plug-in without the IDE. It keeps every member of the jar's
 * version with its behaviour (a supervisor coroutine scope cancelled on dispose, "mock" hash, no
 * project file) and, for a project the stand-in opened from a directory, answers name, base
 * directory, location hash, isOpen and save from that directory (see standin.ProjectModel); it adds
 * getServiceIfCreated, which does not create a stand-in service.
 */
package com.intellij.mock;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.nio.file.Path;

import kotlinx.coroutines.CoroutineName;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.picocontainer.PicoContainer;

import standin.ProjectModel;
import standin.Registrar;

/**
 * The core environment's project.
 */
public class MockProject extends MockComponentManager implements Project {
  private final String stubVersion = "251.patched";
  private final CoroutineScope myCoroutineScope;

  public MockProject(@Nullable PicoContainer parent, @NotNull Disposable parentDisposable) {
    super(parent, parentDisposable);
    myCoroutineScope = CoroutineScopeKt.CoroutineScope(SupervisorKt.SupervisorJob(null)
        .plus(new CoroutineName("MockProject: " + this))
        .plus(Dispatchers.getUnconfined()));
  }

  @Override
  public void dispose() {
    CoroutineScopeKt.cancel(myCoroutineScope, null);
    super.dispose();
  }

  @Override
  public @NotNull Condition<?> getDisposed() {
    return o -> isDisposed();
  }

  /** The directory the stand-in opened this project from, or null. */
  private @Nullable Path root() {
    return getUserData(ProjectModel.ROOT);
  }

  /** Open from the stand-in's opening until disposed. */
  @Override
  public boolean isOpen() {
    return root() != null && !isDisposed();
  }

  @Override
  public boolean isInitialized() {
    return true;
  }

  public @NotNull CoroutineScope getCoroutineScope() {
    return myCoroutineScope;
  }

  @Override
  public @NotNull ComponentManager getActualComponentManager() {
    return this;
  }

  @Override
  public @Nullable VirtualFile getProjectFile() {
    return null;
  }

  /** The directory's name, or "" for a project the stand-in did not open. */
  @Override
  public @NotNull String getName() {
    Path root = root();
    return root == null || root.getFileName() == null ? "" : root.getFileName().toString();
  }

  /** The name and a hash of the directory, or "mock". */
  @Override
  public @NotNull String getLocationHash() {
    Path root = root();
    return root == null ? "mock" : getName() + "." + Integer.toHexString(root.toString().hashCode());
  }

  @Override
  public @Nullable String getProjectFilePath() {
    return null;
  }

  @Override
  public @Nullable VirtualFile getWorkspaceFile() {
    return null;
  }

  @Override
  public @Nullable VirtualFile getBaseDir() {
    Path root = root();
    return root == null ? null : LocalFileSystem.getInstance().findFileByNioFile(root);
  }

  @Override
  public @Nullable String getBasePath() {
    Path root = root();
    return root == null ? null : root.toString().replace('\\', '/');
  }

  /**
   * The service if it exists already; a service the stand-in registered is not created by asking.
   */
  @Override
  public <T> @Nullable T getServiceIfCreated(@NotNull Class<T> serviceClass) {
    return Registrar.isPendingService(this, serviceClass) ? null : Project.super.getServiceIfCreated(serviceClass);
  }

  /** Writes the state of the project's persistent components. */
  @Override
  public void save() {
    if (root() != null && !isDisposed()) {
      ProjectModel.of(this).saveState();
    }
  }
}
