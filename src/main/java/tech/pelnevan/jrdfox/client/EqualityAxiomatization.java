package tech.pelnevan.jrdfox.client;

/**
 * The possible axiomatizations of equality.
 * 
 * 
 */
public enum EqualityAxiomatization {

	/**
	 * Equality and related predicates are interpreted as ordinary predicates; for example, <code>sameAs(a,b)</code> is true only if the literal atom
	 * <code>sameAs(a,b)</code> was asserted or derived.
	 */
	OFF("off"),
	/**
	 * Equality is interpreted a congruence relationship. In this case, equality is assumed to be reflexive, symmetric, and transitive, but the UNA is not
	 * assumed. The difference between this option and {@link #UNA} lies with negative queries; for example, consider the data in which individuals
	 * <code>a</code> and <code>b</code> occur, and with the expression <code>not sameAs(a,b)</code>. If {@link #NO_UNA} is selected, then evaluating this
	 * expression returns false, as it cannot be determined whether <code>a</code> and <code>b</code> are the same or different; in contrast, if
	 * {@link #UNA} is selected, the UNA is assumed, and the expression returns true.
	 */
	NO_UNA("noUNA"),
	/**
	 * Equality is interpreted a congruence relationship. In this case, equality is assumed to be reflexive, symmetric, transitive, and that individuals
	 * not explicitly known to be the same are different. The difference between this option and {@link #NO_UNA} lies with negative queries; for example,
	 * consider the data in which individuals <code>a</code> and <code>b</code> occur, and with the expression <code>not sameAs(a,b)</code>. If
	 * {@link #NO_UNA} is selected, then evaluating this expression returns false, as it cannot be determined whether <code>a</code> and <code>b</code>
	 * are the same or different; in contrast, if {@link #UNA} is selected, the UNA is assumed, and the expression returns true.
	 * 
	 * <p>
	 * <strong>NOTE:</strong> the assumption of the UNA introduces certain restrictions, listed below. In particular, the server will <em>not</em>
	 * accept any atoms using the following predicates as input to data imports, to import axioms from triples, or to the <code>add*</code> methods in
	 * the RDFox SPI:
	 * 
	 * <ul>
	 * <li><code>http://www.w3.org/2002/07/owl#differentFrom</code>,</li>
	 * <li><code>http://www.w3.org/2002/07/owl#AllDifferent</code>,</li>
	 * <li><code>http://www.w3.org/2002/07/owl#disjointWith</code>,</li>
	 * <li><code>http://www.w3.org/2002/07/owl#AllDisjointClasses</code>,</li>
	 * <li><code>http://www.w3.org/2002/07/owl#AllDisjointProperties</code>, and</li>
	 * <li><code>http://www.w3.org/2002/07/owl#disjointPropertyWith</code>.</li>
	 * </ul>
	 * 
	 * This is because RDFox assumes that all individuals are implicitly different from each other. In contrast, reasoners that do not implicitly assume
	 * the UNA allow the user to explicitly state that two or more individuals are different; for example, the user can state
	 * <code>DifferentFrom(a,b)</code>, which ensures that these individuals are also different in all consequences. In such a scenario, it is possible
	 * that <code>a</code> and <code>b</code> could later on be proved to be the same, in which case the data would be inconsistent; this approach has
	 * benefits insofar as it provides more flexibility when modeling a domain of interest. However, such support is not possible in RDFox; instead, the
	 * axioms using the predicates listed above are filtered out during data import.
	 * 
	 * <p>
	 * To summarize, it is unsound to import these axioms into RDFox when the UNA is assumed and the data might be later extended with new individuals.
	 * In practical terms, this means that data imported into RDFox using any of the above predicates must be imported in full, as any subsequent
	 * updates to the data might unsoundly result in inconsistencies.
	 * 
	 * <p>
	 * Rule bodies are not affected by this restriction, and <code>DifferentFrom(a,b)</code> can be used to require that <code>a</code> and
	 * <code>b</code> are known to be different. In contrast to how data are imported, this does not lead inconsistencies; it simply prevents rule
	 * applications when <code>a</code> and <code>b</code> are not known to be different.
	 */
	UNA("UNA"),
	/**
	 * Equality is interpreted using the <em>chase algorithm</em>. In this case, equality is assumed to be reflexive, symmetric, transitive, and
	 * congruent with respect to all predicates in the language. Moreover, the UNA is <em>not</em> assumed, allowing any unknown individuals to be
	 * treated as the same. This feature can lead to rule applications in which existential quantifiers in the rule head are taken into account when
	 * computing new facts, so this option may not terminate for arbitrary rule sets in large data stores. In general, the evaluation of negative
	 * queries under this axiomatization might not terminate.
	 * 
	 * <p>
	 * <strong>NOTE:</strong> The ability to perform normal materialization depends on the equality axiomatization used. The following table shows when
	 * normal materialization is possible under the different equality axiomatizations.
	 * 
	 * <table>
	 * 	<tr>
	 * 		<td><strong>Equality Axiomatization</strong></td>
	 * 		<td><strong>Datalog</strong></td>
	 * 		<td><strong>BinaryJoins Algorithm</strong></td>
	 * 		<td><strong>Incremental Algorithm</strong></td>
	 * 	</tr>
	 * 	<tr>
	 * 		<td>{@link #OFF}</td>
	 * 		<td>Always</td>
	 * 		<td>Always</td>
	 * 		<td>Always</td>
	 * 	</tr>
	 * 	<tr>
	 * 		<td>{@link #NO_UNA}</td>
	 * 		<td>Always</td>
	 * 		<td>Always</td>
	 * 		<td>Always</td>
	 * 	</tr>
	 * 	<tr>
	 * 		<td>{@link #UNA}</td>
	 * 		<td>Always</td>
	 * 		<td>Always</td>
	 * 		<td>Always</td>
	 * 	</tr>
	 * 	<tr>
	 * 		<td>{@link #CHASE}</td>
	 * 		<td>If the rules are linear</td>
	 * 		<td>Never; {@link Algorithm#SPARQL} can be used as an alternative,
	 * 			if the rules do not contain existential quantifiers.</td>
	 * 		<td>Always</td>
	 * 	</tr>
	 * </table>
	 * 
	 * Here 'linear rules' refer to a syntactic class of rules that guarantees that the Datalog materialization will terminate. This class has the
	 * following syntactic restrictions:
	 * 
	 * <ul>
	 * <li>All rules are positive.</li>
	 * <li>All rules are connected.</li>
	 * <li>All variables in the head of each rules occur in a body atom with the exact same variable vector. Moreover, all variables in this vector must
	 * be variables in the rule (i.e., no constants are allowed).</li>
	 * <li>The variable vectors of predicates in the head of all rules are unique.</li>
	 * </ul>
	 * 
	 * <p>
	 * <strong>NOTE:</strong> if it cannot be determined whether the chase can be applied safely (i.e., the materialization terminates), then the chase
	 * cannot be used. In this case, the {@link Parameters#ALLOW_CHASE_FROM_NON_LINEAR_RULES} parameter can be used to tell RDFox that it should ignore
	 * the above warning, and just perform the chase. The user should only use this parameter in cases where it is known that the materialization will
	 * terminate.
	 */
	CHASE("chase");

	/**
	 * This is the server-side spelling of the mode, such as "noUNA", and it is returned by
	 * toString instead of the constant name.
	 */
	private final String m_name;
	
	/**
	 * Each constant passes the exact token the server expects; changing a token changes what
	 * toString produces.
	 */
	private EqualityAxiomatization(final String name) {
		m_name=name;
	}
	
	/**
	 * Code that serialises this enum through toString gets the lower/camel-case token, not NO_UNA;
	 * use name() for the Java constant.
	 */
	@Override
	public String toString() {
		return m_name;
	}
	
}
