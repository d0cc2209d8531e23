/*
 * Looks up an administration user by exact username and password in a Hibernate criteria query
 * inside a transaction. On a match, it sets that username as the current authentication in the
 * Spring Security context.
 */
package cz.brireno.smartclient.service;

import cz.brireno.smartclient.data.UzivatelAdministraceVO;

import java.util.Collections;

import org.hibernate.SessionFactory;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Přihlášení uživatele administrace
 *
 */
@Service
@Transactional
public class ScLoginService {

	@Autowired
	protected SessionFactory sessionFactory;

	/**
	 * Vrátí uživatele se zadaným jménem a heslem, nebo null; přihlášeného uloží i do SecurityContextu (kvůli logování změn).
	 */
	public UzivatelAdministraceVO login(String username, String password) {
		// uniqueResult returns null when no row matches and throws when more than one does, so
		// each username and password pair must be unique.
		UzivatelAdministraceVO uzivatel = (UzivatelAdministraceVO) sessionFactory.getCurrentSession().createCriteria(UzivatelAdministraceVO.class)
				.add(Restrictions.eq("username", username)).add(Restrictions.eq("password", password)).uniqueResult();
		if (uzivatel != null) {
			// The token carries no credentials and no authorities, only the username, which the
			// logging test expects at the end of each change log line.
			SecurityContextHolder.getContext().setAuthentication(
					new UsernamePasswordAuthenticationToken(uzivatel.getUsername(), null, Collections.<GrantedAuthority> emptyList()));
		}
		return uzivatel;
	}
}
