package components;

import com.google.firebase.components.ComponentRegistrar;

import java.util.ArrayList;
import java.util.List;

import l8.e_2;
import l8.j_2;

/**
 * Wraps the factory of every named component so that its creation runs inside a trace.
 */
public class ComponentTracer implements j_2 {

  /**
   * Execute the given component's factory with a trace around it.
   */
  private static Object runWithTrace(
      final String componentName, final l8.c_2<?> component, final e_2 factory) {
    try {
      AppSession.begin(componentName);
      return component.h().a(factory);
    } finally {
      AppSession.end();
    }
  }

  @Override
  public List<l8.c_2<?>> a(final ComponentRegistrar registrar) {
    final List<l8.c_2<?>> traced_components = new ArrayList<>();
    for (final l8.c_2 component : registrar.getComponents()) {
      final String component_name = component.i();
      if (component_name != null) {
        traced_components.add(component.t((factory) -> runWithTrace(component_name, component, factory)));
      } else {
        traced_components.add(component);
      }
    }
    return traced_components;
  }
}
