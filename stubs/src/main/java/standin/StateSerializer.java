/*
 * The stand-in host's XML serializer for the state beans of PersistentStateComponents, for running
 * the plug-in without the IDE (kotlin-compiler's xmlb keeps only part of its reading side). It
 * writes public fields and fields carrying an xmlb annotation, skipping @Transient and transient
 * ones, and honours the names the annotations give: @Tag, @Attribute, @Property(surroundWithTag),
 * @XCollection (propertyElementName, elementName, valueAttributeName) and @XMap (propertyElementName,
 * entryTagName, keyAttributeName, valueAttributeName). Values are strings, primitives, their
 * boxes, enums, lists and sets of those, maps and nested beans. Reading fills an existing bean.
 */
package standin;

import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.Property;
import com.intellij.util.xmlb.annotations.Tag;
import com.intellij.util.xmlb.annotations.Transient;
import com.intellij.util.xmlb.annotations.XCollection;
import com.intellij.util.xmlb.annotations.XMap;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom2.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Writes beans to XML elements and reads them back.
 */
public final class StateSerializer {
  private static final String OPTION = "option";
  private static final String NAME = "name";
  private static final String VALUE = "value";

  private StateSerializer() {
  }

  /**
   * Writes the bean's fields as children and attributes of the element.
   */
  public static void write(@NotNull Object bean, @NotNull Element into) {
    for (Field field : fields(bean.getClass())) {
      Object value = get(field, bean);
      if (value == null) {
        continue;
      }
      Attribute attribute = field.getAnnotation(Attribute.class);
      XCollection collection = field.getAnnotation(XCollection.class);
      XMap map = field.getAnnotation(XMap.class);
      Tag tag = field.getAnnotation(Tag.class);
      if (attribute != null) {
        into.setAttribute(name(attribute.value(), field), text(value));
      }
      else if (collection != null && value instanceof Collection<?> items) {
        Element holder = wrapper(into, field, collection.propertyElementName());
        for (Object item : items) {
          holder.addContent(valueElement(collection.elementName().isEmpty() ? VALUE : collection.elementName(),
              collection.valueAttributeName(), item));
        }
      }
      else if (map != null && value instanceof Map<?, ?> entries) {
        Element holder = wrapper(into, field, map.propertyElementName());
        for (Map.Entry<?, ?> entry : entries.entrySet()) {
          Element element = valueElement(map.entryTagName().isEmpty() ? "entry" : map.entryTagName(),
              map.valueAttributeName(), entry.getValue());
          element.setAttribute(map.keyAttributeName().isEmpty() ? "key" : map.keyAttributeName(), text(entry.getKey()));
          holder.addContent(element);
        }
      }
      else if (tag != null) {
        into.addContent(valueElement(name(tag.value(), field), "", value));
      }
      else {
        Element option = new Element(OPTION).setAttribute(NAME, field.getName());
        if (isScalar(value.getClass())) {
          option.setAttribute(VALUE, text(value));
        }
        else {
          option.addContent(beanElement(value));
        }
        into.addContent(option);
      }
    }
  }

  /**
   * Reads the element into the bean; fields missing from the element keep their values.
   */
  public static void read(@NotNull Element from, @NotNull Object bean) {
    for (Field field : fields(bean.getClass())) {
      Attribute attribute = field.getAnnotation(Attribute.class);
      XCollection collection = field.getAnnotation(XCollection.class);
      XMap map = field.getAnnotation(XMap.class);
      Tag tag = field.getAnnotation(Tag.class);
      if (attribute != null) {
        String text = from.getAttributeValue(name(attribute.value(), field));
        if (text != null) {
          set(field, bean, parse(text, field.getType()));
        }
      }
      else if (collection != null) {
        Element holder = holder(from, field, collection.propertyElementName());
        if (holder != null) {
          Class<?> itemType = typeArgument(field.getGenericType(), 0);
          Collection<Object> items = Set.class.isAssignableFrom(field.getType()) ? new HashSet<>() : new ArrayList<>();
          for (Element element : holder.getChildren(collection.elementName().isEmpty() ? VALUE : collection.elementName())) {
            items.add(readValue(element, collection.valueAttributeName(), itemType));
          }
          fill(field, bean, items);
        }
      }
      else if (map != null) {
        Element holder = holder(from, field, map.propertyElementName());
        if (holder != null) {
          Class<?> keyType = typeArgument(field.getGenericType(), 0);
          Class<?> valueType = typeArgument(field.getGenericType(), 1);
          Map<Object, Object> entries = new LinkedHashMap<>();
          for (Element element : holder.getChildren(map.entryTagName().isEmpty() ? "entry" : map.entryTagName())) {
            String key = element.getAttributeValue(map.keyAttributeName().isEmpty() ? "key" : map.keyAttributeName());
            entries.put(parse(key, keyType), readValue(element, map.valueAttributeName(), valueType));
          }
          fill(field, bean, entries);
        }
      }
      else if (tag != null) {
        Element element = from.getChild(name(tag.value(), field));
        if (element != null) {
          set(field, bean, readValue(element, "", field.getType()));
        }
      }
      else {
        for (Element option : from.getChildren(OPTION)) {
          if (field.getName().equals(option.getAttributeValue(NAME))) {
            String text = option.getAttributeValue(VALUE);
            if (text != null) {
              set(field, bean, parse(text, field.getType()));
            }
            else if (!option.getChildren().isEmpty()) {
              Object nested = newInstance(field.getType());
              read(option.getChildren().getFirst(), nested);
              set(field, bean, nested);
            }
          }
        }
      }
    }
  }

  /**
   * A new instance through the no-argument constructor, accessible or not.
   */
  public static <T> @NotNull T newInstance(@NotNull Class<T> type) {
    try {
      Constructor<T> constructor = type.getDeclaredConstructor();
      constructor.setAccessible(true);
      return constructor.newInstance();
    }
    catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Cannot create " + type.getName(), e);
    }
  }

  /**
   * Only fields are collected here: a public getter and setter pair is never serialized as a
   * property in this stub. IntelliJ's xmlb also serializes bean properties exposed through public
   * getter and setter pairs.
   */
  private static List<Field> fields(Class<?> type) {
    List<Field> fields = new ArrayList<>();
    for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
      for (Field field : c.getDeclaredFields()) {
        int modifiers = field.getModifiers();
        boolean annotated = field.isAnnotationPresent(Attribute.class) || field.isAnnotationPresent(Tag.class)
            || field.isAnnotationPresent(XCollection.class) || field.isAnnotationPresent(XMap.class)
            || field.isAnnotationPresent(Property.class);
        if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isAnnotationPresent(Transient.class)
            || !(Modifier.isPublic(modifiers) || annotated)) {
          continue;
        }
        field.setAccessible(true);
        fields.add(field);
      }
    }
    return fields;
  }

  private static Element beanElement(Object bean) {
    Tag tag = bean.getClass().getAnnotation(Tag.class);
    Element element = new Element(tag != null && !tag.value().isEmpty() ? tag.value() : bean.getClass().getSimpleName());
    write(bean, element);
    return element;
  }

  /**
   * An element holding one value: as text, as an attribute, or as a nested bean element.
   */
  private static Element valueElement(String tagName, String valueAttribute, Object value) {
    Element element = new Element(tagName);
    if (value == null) {
      return element;
    }
    if (!isScalar(value.getClass())) {
      element.addContent(beanElement(value));
    }
    else if (valueAttribute.isEmpty()) {
      element.setText(text(value));
    }
    else {
      element.setAttribute(valueAttribute, text(value));
    }
    return element;
  }

  private static Object readValue(Element element, String valueAttribute, Class<?> type) {
    if (!isScalar(type)) {
      Object bean = newInstance(type);
      if (!element.getChildren().isEmpty()) {
        read(element.getChildren().getFirst(), bean);
      }
      return bean;
    }
    return parse(valueAttribute.isEmpty() ? element.getText() : element.getAttributeValue(valueAttribute), type);
  }

  /**
   * The element the field's items go into: the field's own wrapper element, or the bean's element
   * itself when the property is not surrounded by a tag.
   */
  private static Element wrapper(Element into, Field field, String propertyElementName) {
    Property property = field.getAnnotation(Property.class);
    if (property != null && !property.surroundWithTag()) {
      return into;
    }
    Element holder = new Element(propertyElementName.isEmpty() ? field.getName() : propertyElementName);
    into.addContent(holder);
    return holder;
  }

  private static @Nullable Element holder(Element from, Field field, String propertyElementName) {
    Property property = field.getAnnotation(Property.class);
    if (property != null && !property.surroundWithTag()) {
      return from;
    }
    return from.getChild(propertyElementName.isEmpty() ? field.getName() : propertyElementName);
  }

  private static String name(String annotated, Field field) {
    return annotated.isEmpty() ? field.getName() : annotated;
  }

  private static boolean isScalar(Class<?> type) {
    return type.isPrimitive() || type.isEnum() || type == String.class || Number.class.isAssignableFrom(type)
        || type == Boolean.class || type == Character.class;
  }

  private static String text(Object value) {
    return value instanceof Enum<?> constant ? constant.name() : String.valueOf(value);
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private static @Nullable Object parse(@Nullable String text, Class<?> type) {
    if (text == null) {
      return null;
    }
    if (type == String.class || type == Object.class) {
      return text;
    }
    if (type.isEnum()) {
      try {
        return Enum.valueOf((Class<? extends Enum>) type, text);
      }
      catch (IllegalArgumentException unknown) {
        return null;
      }
    }
    try {
      if (type == int.class || type == Integer.class) {
        return Integer.parseInt(text.trim());
      }
      if (type == long.class || type == Long.class) {
        return Long.parseLong(text.trim());
      }
      if (type == double.class || type == Double.class) {
        return Double.parseDouble(text.trim());
      }
      if (type == float.class || type == Float.class) {
        return Float.parseFloat(text.trim());
      }
      if (type == short.class || type == Short.class) {
        return Short.parseShort(text.trim());
      }
      if (type == byte.class || type == Byte.class) {
        return Byte.parseByte(text.trim());
      }
    }
    catch (NumberFormatException malformed) {
      return null;
    }
    if (type == boolean.class || type == Boolean.class) {
      return Boolean.parseBoolean(text.trim());
    }
    if (type == char.class || type == Character.class) {
      return text.isEmpty() ? null : text.charAt(0);
    }
    return null;
  }

  private static Class<?> typeArgument(Type type, int index) {
    if (type instanceof ParameterizedType parameterized
        && parameterized.getActualTypeArguments()[index] instanceof Class<?> argument) {
      return argument;
    }
    return String.class;
  }

  private static Object get(Field field, Object bean) {
    try {
      return field.get(bean);
    }
    catch (IllegalAccessException e) {
      throw new IllegalStateException("Cannot read " + field, e);
    }
  }

  /**
   * Sets the field; a value that could not be parsed (null) leaves a primitive field as it is.
   */
  private static void set(Field field, Object bean, @Nullable Object value) {
    if (value == null && field.getType().isPrimitive()) {
      return;
    }
    try {
      if (Modifier.isFinal(field.getModifiers())) {
        return;
      }
      field.set(bean, value);
    }
    catch (IllegalAccessException e) {
      throw new IllegalStateException("Cannot write " + field, e);
    }
  }

  /**
   * Fills a collection or map field: a final field's own container is refilled, another field gets
   * the read container.
   */
  @SuppressWarnings("unchecked")
  private static void fill(Field field, Object bean, Object read) {
    Object current = get(field, bean);
    if (Modifier.isFinal(field.getModifiers()) || current != null) {
      if (current instanceof Collection<?> collection && read instanceof Collection<?> items) {
        ((Collection<Object>) collection).clear();
        ((Collection<Object>) collection).addAll(items);
        return;
      }
      if (current instanceof Map<?, ?> map && read instanceof Map<?, ?> entries) {
        ((Map<Object, Object>) map).clear();
        ((Map<Object, Object>) map).putAll(entries);
        return;
      }
    }
    set(field, bean, read);
  }
}
