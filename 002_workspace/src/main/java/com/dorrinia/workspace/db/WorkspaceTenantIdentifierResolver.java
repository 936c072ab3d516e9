/*
 * Tells Hibernate which tenant the current session belongs to, using the tenant held in the
 * injected TenantStorage; the setter must run before any resolution.
 */
package com.dorrinia.workspace.db;

import com.dorrinia.workspace.multitenancy.TenantStorage;

import javax.inject.Inject;

import org.hibernate.context.spi.CurrentTenantIdentifierResolver;

public class WorkspaceTenantIdentifierResolver implements CurrentTenantIdentifierResolver {
    
    private TenantStorage tenantStorage;
    
    @Inject
    public void setTenantStorage(TenantStorage tenantStorage) 
    {
        this.tenantStorage = tenantStorage;
    }
    
    public String resolveCurrentTenantIdentifier() {
        return tenantStorage.getCurrent().getDb().toHibernateIdentifier();
    }

    public boolean validateExistingCurrentSessions() {
        // True makes Hibernate check that an existing current session belongs to the resolved
        // tenant.
        return true;
    }
}
