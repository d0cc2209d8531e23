/*
 * Persistent administration user with a generated integer key, a username and a password;
 * ScLoginService looks it up by exact match on both fields, and the request service reads it from
 * the session.
 */
package cz.brireno.smartclient.data;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

/**
 * Uživatel administrace, kterého vrací přihlášení a drží session
 *
 */
@Entity
public class UzivatelAdministraceVO implements Serializable {

	/**
	 * The key is assigned by the persistence provider on save, so it stays null until the entity
	 * is stored.
	 */
	@Id
	@GeneratedValue
	private Integer id;

	private String username;

	private String password;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
