/*
 * Test entity with a name, ordering number, flag, date, timestamp and a many-to-one link to
 * another Polozka. The controller tests use it to cover filtering, reordering, date conversion and
 * id_ link fields.
 */
package cz.brireno.smartclient.data;

import java.sql.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * Testovací třída s razeni a vazbou id_polozka_by_nadrazena, zastupuje data aplikace
 *
 */
@Entity
public class Polozka {

	@Id
	@GeneratedValue
	private Integer id;

	private String nazev;

	private Integer razeni;

	/**
	 * A Boolean that may be null; the tests expect a false filter to also match null.
	 */
	private Boolean aktivni;

	/**
	 * Because this is a java.sql.Date, ScView writes it as yyyy-MM-dd with no time.
	 */
	private Date datum;

	private java.util.Date cas;

	/**
	 * ScView writes this link as id_polozka_by_nadrazena holding the parent's id.
	 */
	@ManyToOne
	private Polozka polozkaByNadrazena;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getNazev() {
		return nazev;
	}

	public void setNazev(String nazev) {
		this.nazev = nazev;
	}

	public Integer getRazeni() {
		return razeni;
	}

	public void setRazeni(Integer razeni) {
		this.razeni = razeni;
	}

	public Boolean getAktivni() {
		return aktivni;
	}

	public void setAktivni(Boolean aktivni) {
		this.aktivni = aktivni;
	}

	public Date getDatum() {
		return datum;
	}

	public void setDatum(Date datum) {
		this.datum = datum;
	}

	public java.util.Date getCas() {
		return cas;
	}

	public void setCas(java.util.Date cas) {
		this.cas = cas;
	}

	public Polozka getPolozkaByNadrazena() {
		return polozkaByNadrazena;
	}

	public void setPolozkaByNadrazena(Polozka polozkaByNadrazena) {
		this.polozkaByNadrazena = polozkaByNadrazena;
	}
}
