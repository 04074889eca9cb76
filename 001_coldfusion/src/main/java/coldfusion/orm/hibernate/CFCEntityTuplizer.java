package coldfusion.orm.hibernate;

import coldfusion.filter.FusionContext;
import coldfusion.orm.ORMUtils;
import coldfusion.orm.PersistentTemplateProxy;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.TemplateProxyFactory;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.Map;

import org.hibernate.EntityMode;
import org.hibernate.EntityNameResolver;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.Property;
import org.hibernate.metamodel.binding.AttributeBinding;
import org.hibernate.metamodel.binding.EntityBinding;
import org.hibernate.property.Getter;
import org.hibernate.property.Setter;
import org.hibernate.proxy.ProxyFactory;
import org.hibernate.tuple.Instantiator;
import org.hibernate.tuple.entity.AbstractEntityTuplizer;
import org.hibernate.tuple.entity.EntityMetamodel;
import org.hibernate.type.Type;

/**
 * The dynamic-map tuplizer of a persistent component's entity: instances are the component's
 * instances (PersistentTemplateProxy, made from the component file that the mapping's "cfc" meta
 * attribute names), property values live in the instance's variables scope, converted to the
 * Java type of the property's Hibernate type.
 */
public class CFCEntityTuplizer extends AbstractEntityTuplizer {

    public CFCEntityTuplizer(EntityMetamodel entityMetamodel, PersistentClass mappedEntity) {
        super(entityMetamodel, mappedEntity);
    }

    public EntityMode getEntityMode() {
        return EntityMode.MAP;
    }

    protected Getter buildPropertyGetter(Property property, PersistentClass mappedEntity) {
        return new Accessor(property.getName(), property.getType());
    }

    protected Setter buildPropertySetter(Property property, PersistentClass mappedEntity) {
        return new Accessor(property.getName(), property.getType());
    }

    protected Instantiator buildInstantiator(PersistentClass mappedEntity) {
        // Every class mapping that HibernateConfiguration writes carries this meta attribute: the
        // canonical path of the component file.
        return new CFCInstantiator(mappedEntity.getMetaAttribute("cfc").getValue());
    }

    protected ProxyFactory buildProxyFactory(PersistentClass mappedEntity, Getter idGetter, Setter idSetter) {
        // the entities are mapped lazy="false": no proxies are made
        return null;
    }

    protected Getter buildPropertyGetter(AttributeBinding mappedProperty) {
        throw new UnsupportedOperationException("components are mapped through hbm.xml, not metamodel bindings");
    }

    protected Setter buildPropertySetter(AttributeBinding mappedProperty) {
        throw new UnsupportedOperationException("components are mapped through hbm.xml, not metamodel bindings");
    }

    protected Instantiator buildInstantiator(EntityBinding mappingInfo) {
        throw new UnsupportedOperationException("components are mapped through hbm.xml, not metamodel bindings");
    }

    protected ProxyFactory buildProxyFactory(EntityBinding mappingInfo, Getter idGetter, Setter idSetter) {
        throw new UnsupportedOperationException("components are mapped through hbm.xml, not metamodel bindings");
    }

    public Class getMappedClass() {
        return Map.class;
    }

    public Class getConcreteProxyClass() {
        return Map.class;
    }

    public boolean isInstrumented() {
        return false;
    }

    public EntityNameResolver[] getEntityNameResolvers() {
        return new EntityNameResolver[] { new CFCEntityNameResolver() };
    }

    public String determineConcreteSubclassEntityName(Object entityInstance, SessionFactoryImplementor factory) {
        // A component of no mapped entity, or a call outside an ORM-enabled application, falls
        // back to this tuplizer's own entity name.
        String name = new CFCEntityNameResolver().resolveEntityName(entityInstance);
        return name == null ? getEntityName() : name;
    }

    /** The entity of a component instance: the one the current application maps for its component. */
    static class CFCEntityNameResolver implements EntityNameResolver {
        public String resolveEntityName(Object entity) {
            HibernateConfiguration config = ConfigurationManager.getCurrentConfiguration();
            // Outside a request, or in an application without ORM enabled, there is no
            // configuration, so nothing is resolved.
            return entity instanceof PersistentTemplateProxy && config != null
                    ? config.getEntityName(((PersistentTemplateProxy) entity).getName()) : null;
        }

        /**
         * The resolver holds no state, so all instances are equal and share one hash code.
         */
        public boolean equals(Object o) {
            return o instanceof CFCEntityNameResolver;
        }

        public int hashCode() {
            return CFCEntityNameResolver.class.hashCode();
        }
    }

    /** Makes instances of the component file for the current request. */
    static class CFCInstantiator implements Instantiator {
        private final String path;

        CFCInstantiator(String path) {
            this.path = path;
        }

        public Object instantiate(Serializable id) {
            // The id plays no part in making the instance.
            return instantiate();
        }

        public Object instantiate() {
            // The file is resolved against the current request's page context on every call, so
            // instantiation works only inside a request.
            return TemplateProxyFactory.resolveFile(FusionContext.getCurrent().pageContext, new File(path));
        }

        public boolean isInstance(Object object) {
            return object instanceof PersistentTemplateProxy;
        }
    }

    /**
     * Reads and writes a property in the instance's variables scope. An empty string (a property
     * never set) reads as null for every type but string.
     */
    static class Accessor implements Getter, Setter {
        private final String name;
        private final Type type;

        Accessor(String name, Type type) {
            this.name = name;
            this.type = type;
        }

        public Object get(Object owner) {
            Object value = ((TemplateProxy) owner).getVariableScope().get(name);
            // A string property keeps its empty string; any other type reads an unset value as
            // null instead of converting "".
            if ("".equals(value) && type.getReturnedClass() != String.class) {
                return null;
            }
            // Associations and components pass through as stored, because their values are
            // entities or component values. Only simple values are converted to the Java class of
            // the property's Hibernate type.
            return type.isAssociationType() || type.isComponentType() ? value : ORMUtils.getTypedValue(value, type.getReturnedClass());
        }

        public Object getForInsert(Object owner, Map mergeMap, SessionImplementor session) {
            return get(owner);
        }

        public void set(Object target, Object value, SessionFactoryImplementor factory) {
            // A null removes the variable instead of storing null, so the scope never holds null
            // for a property.
            if (value == null) {
                ((TemplateProxy) target).getVariableScope().remove(name);
            } else {
                ((TemplateProxy) target).getVariableScope().put(name, value);
            }
        }

        /**
         * No Java field or method backs the property, so the member, method name and method are
         * all null.
         */
        public Member getMember() {
            return null;
        }

        public Class getReturnType() {
            return type.getReturnedClass();
        }

        public String getMethodName() {
            return null;
        }

        public Method getMethod() {
            return null;
        }
    }
}
