package tech.pelnevan.jrdfox.logic;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.RandomAccess;
import java.util.function.Consumer;

import tech.pelnevan.jrdfox.Prefixes;
import tech.pelnevan.jrdfox.util.ImmutableArrayList;
import tech.pelnevan.jrdfox.util.InterningManager;

/**
 * The {@link Query} class describes a select, construct, or update query. Instances are interned, so equal
 * queries are represented by the same object.
 */
public class Query extends Formula {

	private static final long serialVersionUID = 4222547211568755839L;

	public final static long QUERY_NO_OFFSET=0;
	public final static long QUERY_NO_LIMIT=Long.MAX_VALUE;
	
	protected QueryType m_queryType;
	protected boolean m_distinct;
	protected final ImmutableArrayList<Variable> m_answerVariables;
	protected Formula m_queryFormula;
	protected final ImmutableArrayList<OrderBy> m_orderVariables;
	protected long m_offset;
	protected long m_limit; // use Long.MAX_VALUE to represent the "no limit" value
	protected final ImmutableArrayList<Atom> m_deletePattern;
	protected final ImmutableArrayList<Atom> m_insertPattern;

	/**
	 * Only interning creates instances, so equal queries share one object. Each list is copied
	 * into an array, so later changes to the caller's list do not reach the query.
	 */
	protected Query(QueryType queryType,boolean distinct,List<Variable> answerVariables,Formula queryFormula,List<OrderBy> orderVariables,long offset,long limit,List<Atom> deletePattern,List<Atom> insertPattern) {
		m_queryType=queryType;
		m_distinct=distinct;
		m_answerVariables=new ImmutableArrayList<>(answerVariables.toArray(Variable.NO_VARIABLES));
		m_queryFormula=queryFormula;
		m_orderVariables=new ImmutableArrayList<>(orderVariables.toArray(OrderBy.NO_ORDER_BYS));
		m_offset=offset;
		m_limit=limit;
		m_deletePattern=new ImmutableArrayList<>(deletePattern.toArray(Atom.NO_ATOMS));
		m_insertPattern=new ImmutableArrayList<>(insertPattern.toArray(Atom.NO_ATOMS));
	}
	
	/**
	 * @return
	 * 		The query type. 
	 */
	public QueryType getQueryType() {
		return m_queryType;
	}

	/**
	 * @return
	 * 		Whether the query is distinct.
	 */
	public boolean isDistinct() {
		return m_distinct;
	}

	/**
	 * @return
	 * 		Whether this query is an ask query, which means that the answer variables are empty and <code>m_distinct==true</code>.
	 */
	public boolean isAskQuery() {
		// An ASK query is a distinct query with no answer variables; a non-distinct query with no
		// answer variables is not treated as ASK.
		return m_distinct && m_answerVariables.m_elements.length==0;
	}
	
	/**
	 * @return
	 * 		The answer variables of this query.
	 */
	public List<Variable> getAnswerVariables() {
		return m_answerVariables;
	}
	
	/**
	 * @return
	 * 		The number of answer variables.
	 */
	public int getNumberOfAnswerVariables() {
		return m_answerVariables.m_elements.length;
	}

	/**
	 * @param i
	 * 		An integer number between 0 (inclusive) and {@link #getNumberOfAnswerVariables} (exclusive).
	 * @return
	 * 		The <code>i</code>-th answer variable.
	 */
	public Variable getAnswerVariable(int i) {
		return m_answerVariables.m_elements[i];
	}

	/**
	 * @return
	 * 		The formula of this query.
	 */
	public Formula getQueryFormula() {
		return m_queryFormula;
	}
	
	/**
	 * @return
	 * 		The order variables of the query.
	 */
	public List<OrderBy> getOrderVariables() {
		return m_orderVariables;
	}

	/**
	 * @return
	 * 		The number of order variables.
	 */
	public int getNumberOfOrderVariables() {
		return m_orderVariables.m_elements.length;
	}

	/**
	 * @param i
	 * 		An integer number between 0 (inclusive) and {@link #getNumberOfOrderVariables} (exclusive).
	 * @return
	 * 		The <code>i</code>-th order variable.
	 */
	public OrderBy getOrderVariable(int i) {
		return m_orderVariables.m_elements[i];
	}
	
	/**
	 * @return
	 * 		The offset of this query.
	 */
	public long getOffset() {
		return m_offset;
	}

	/**
	 * @return
	 * 		The limit of this query.
	 */
	public long getLimit() {
		return m_limit;
	}
	
	/**
	 * @return
	 * 		The list of atoms to delete in case of an update operation.
	 */
	public List<Atom> getDeletePattern() {
		return m_deletePattern;
	}
	
	/**
	 * @return
	 * 		The number of atoms to delete in case of an update operation.
	 */
	public int getNumberOfDeleteAtoms() {
		return m_deletePattern.m_elements.length;
	}

	/**
	 * @param i
	 * 		An integer number between 0 (inclusive) and {@link #getNumberOfDeleteAtoms} (exclusive).
	 * @return
	 * 		The <code>i</code>-th delete atom.
	 */
	public Atom getDeleteAtom(int i) {
		return m_deletePattern.m_elements[i];
	}
	

	/**
	 * @return
	 * 		The list of atoms to insert in case of an update operation.
	 */
	public List<Atom> getInsertPattern() {
		return m_insertPattern;
	}
	
	/**
	 * @return
	 * 		The number of atoms to insert.
	 */
	public int getNumberOfInsertAtoms() {
		return m_insertPattern.m_elements.length;
	}

	/**
	 * @param i
	 * 		An integer number between 0 (inclusive) and {@link #getNumberOfInsertAtoms} (exclusive).
	 * @return
	 * 		The <code>i</code>-th insert atom.
	 */
	public Atom getInsertAtom(int i) {
		return m_insertPattern.m_elements[i];
	}
	

	@Override
	public <E> E accept(LogicVisitor<E> logicVisitor) {
		return logicVisitor.visit(this);
	}

	@Override
	public void toString(Prefixes prefixes,Consumer<String> stringConsumer,LogicFormat logicFormat) {
		// Only the head differs by query type; the WHERE, ORDER BY, OFFSET and LIMIT parts are
		// written the same way for every type.
		switch (m_queryType) {
		case SELECT:
			// ASK prints no DISTINCT keyword, since the distinct flag is already part of what
			// makes a query an ASK query.
			if (isAskQuery())
				stringConsumer.accept("ASK ");
			else {
				stringConsumer.accept("SELECT ");
				if (m_distinct)
					stringConsumer.accept("DISTINCT ");
			}
			for (int i=0;i<m_answerVariables.m_elements.length;++i) {
				// Answer variables are always printed in SPARQL syntax, whatever logicFormat was
				// asked for.
				m_answerVariables.m_elements[i].toString(prefixes,stringConsumer,LogicFormat.SPARQL);
				stringConsumer.accept(" ");
			}
			break;
		case CONSTRUCT:
			stringConsumer.accept("CONSTRUCT { ");
			for (int i=0;i<m_insertPattern.m_elements.length;++i) {
				if (i!=0)
					stringConsumer.accept(" . ");
				m_insertPattern.m_elements[i].toString(prefixes,stringConsumer,LogicFormat.SPARQL);
			}
			stringConsumer.accept(" } ");
			break;
		case UPDATE:
			// An empty pattern omits its whole DELETE or INSERT block, so an update with only
			// inserts prints no DELETE clause.
			if (m_deletePattern.m_elements.length!=0) {
				stringConsumer.accept("DELETE { ");
				for (int i=0;i<m_deletePattern.m_elements.length;++i) {
					if (i!=0)
						stringConsumer.accept(" . ");
					m_deletePattern.m_elements[i].toString(prefixes,stringConsumer,LogicFormat.SPARQL);
				}
				stringConsumer.accept(" } ");
			}
			if (m_insertPattern.m_elements.length!=0) {
				stringConsumer.accept("INSERT { ");
				for (int i=0;i<m_insertPattern.m_elements.length;++i) {
					if (i!=0)
						stringConsumer.accept(" . ");
					m_insertPattern.m_elements[i].toString(prefixes,stringConsumer,LogicFormat.SPARQL);
				}
				stringConsumer.accept(" } ");
			}
			break;
		}
		stringConsumer.accept("WHERE { ");
		m_queryFormula.toString(prefixes,stringConsumer,LogicFormat.SPARQL);
		stringConsumer.accept(" }");
		if (m_orderVariables.m_elements.length>0) {
			// Ascending variables are printed bare and descending ones as DESC(?x), so "?a
			// DESC(?b)" sorts on a ascending, then on b descending.
			stringConsumer.accept(" ORDER BY");
			for (int i=0;i<m_orderVariables.m_elements.length;++i) {
				OrderBy orderBy=m_orderVariables.m_elements[i];
				if (orderBy.m_queryOrder==QueryOrder.ASCENDING) {
					stringConsumer.accept(" ");
					orderBy.m_variable.toString(prefixes,stringConsumer,logicFormat);
				}
				else {
					stringConsumer.accept(" DESC(");
					orderBy.m_variable.toString(prefixes,stringConsumer,logicFormat);
					stringConsumer.accept(")");
				}
			}
		}
		// An offset equal to QUERY_NO_OFFSET, or a limit equal to QUERY_NO_LIMIT, is left out of
		// the text entirely.
		if (m_offset!=QUERY_NO_OFFSET) {
			stringConsumer.accept(" OFFSET ");
			stringConsumer.accept(Long.toString(m_offset));
		}
		if (m_limit!=QUERY_NO_LIMIT) {
			stringConsumer.accept(" LIMIT ");
			stringConsumer.accept(Long.toString(m_limit));
		}
	}
	
	/**
	 * Deserialisation goes through the interning manager, so a read query is replaced by the
	 * shared instance and identity comparison still works.
	 */
	protected Object readResolve() {
		return s_interningManager.intern(m_queryType,m_distinct,m_answerVariables,m_queryFormula,m_orderVariables,m_offset,m_limit,m_deletePattern,m_insertPattern);
	}

	/**
	 * The caller must already have checked that both sides have the same length; this method only
	 * compares elements. Variables are compared by identity, which relies on variables being
	 * interned.
	 */
	protected static boolean orderByEquals(OrderBy[] orderBysArray,List<OrderBy> orderBysList) {
		// Lists with RandomAccess are read by index; other lists are walked with an iterator so
		// that get(i) does not cost linear time on each step.
		if (orderBysList instanceof RandomAccess) {
			for (int i=orderBysArray.length-1;i>=0;--i) {
				OrderBy orderBy1=orderBysArray[i];
				OrderBy orderBy2=orderBysList.get(i);
				if (orderBy1.m_queryOrder!=orderBy2.m_queryOrder || orderBy1.m_variable!=orderBy2.m_variable)
					return false;
			}
		}
		else {
			int i=0;
			for (OrderBy orderBy2 : orderBysList) {
				OrderBy orderBy1=orderBysArray[i++];
				if (orderBy1.m_queryOrder!=orderBy2.m_queryOrder || orderBy1.m_variable!=orderBy2.m_variable)
					return false;
			}
		}
		return true;
	}
	
	/**
	 * Creates a query that has no order variables, offset, or limit.
	 * 
	 * @param distinct
	 * 		Whether the query is distinct.
	 * @param answerVariables
	 * 		The answer variables of this query.
	 * @param queryFormula
	 * 		The formula of this query.
	 * @return
	 * 		The newly created instance of query with the given parameters.
	 */
	public static Query create(QueryType queryType,boolean distinct,List<Variable> answerVariables,Formula queryFormula) {
		return s_interningManager.intern(queryType,distinct,answerVariables,queryFormula,Collections.emptyList(),QUERY_NO_OFFSET,QUERY_NO_LIMIT,Collections.emptyList(),Collections.emptyList());
	}
	
	/**
	 * Creates a query that has no order variables, offset, or limit.
	 * 
	 * @param distinct
	 * 		Whether the query is distinct.
	 * @param answerVariables
	 * 		The answer variables of this query.
	 * @param queryFormula
	 * 		The formula of this query.
	 * @return
	 * 		The newly created instance of query with the given parameters.
	 */
	public static Query create(QueryType queryType,boolean distinct,Variable[] answerVariables,Formula queryFormula) {
		return create(queryType,distinct,Arrays.asList(answerVariables),queryFormula);
	}

	public static Query create(QueryType queryType,boolean distinct,List<Variable> answerVariables,Formula queryFormula,List<OrderBy> orderVariables,long offset,long limit) {
		return s_interningManager.intern(queryType,distinct,answerVariables,queryFormula,orderVariables,offset,limit,Collections.emptyList(),Collections.emptyList());
	}

	public static Query create(QueryType queryType,boolean distinct,Variable[] answerVariables,Formula queryFormula,OrderBy[] orderVariables,long offset,long limit) {
		return create(queryType,distinct,Arrays.asList(answerVariables),queryFormula,Arrays.asList(orderVariables),offset,limit);
	}
	
	/**
	 * @param queryType
	 * 		The type of the query.
	 * @param distinct
	 * 		Whether the query is distinct.
	 * @param answerVariables
	 * 		The answer variables of this query.
	 * @param queryFormula
	 * 		The formula of this query.
	 * @param orderVariables
	 * 		The order variables of this query.
	 * @param offset
	 * 		The offset of this query.
	 * @param limit
	 * 		The limit of this query.
	 * @param deleteAtoms
	 * 		The delete pattern of this query.
	 * @param insertAtoms
	 * 		The insert pattern of this query.
	 * @return
	 * 		The newly created instance of query with the given parameters.
	 */
	public static Query create(QueryType queryType,boolean distinct,List<Variable> answerVariables,Formula queryFormula,List<OrderBy> orderVariables,long offset,long limit,List<Atom> deleteAtoms,List<Atom> insertAtoms) {
		return s_interningManager.intern(queryType,distinct,answerVariables,queryFormula,orderVariables,offset,limit,deleteAtoms,insertAtoms);
	}

	public static Query create(QueryType queryType,boolean distinct,Variable[] answerVariables,Formula queryFormula,OrderBy[] orderVariables,long offset,long limit,Atom[] deleteAtoms,Atom[] insertAtoms) {
		return create(queryType,distinct,Arrays.asList(answerVariables),queryFormula,Arrays.asList(orderVariables),offset,limit,Arrays.asList(deleteAtoms),Arrays.asList(insertAtoms));
	}

	protected final static class QueryInterningManager extends InterningManager<Query> {
		
		/**
		 * This is synchronized, so concurrent callers asking for equal queries get back the same
		 * instance.
		 */
		public final synchronized Query intern(QueryType queryType,boolean distinct,List<Variable> answerVariables,Formula queryFormula,List<OrderBy> orderVariables,long offset,long limit,List<Atom> deleteAtoms,List<Atom> insertAtoms) {
			// Entries whose queries have been garbage collected are drained first, so the table
			// size stays correct before the lookup and any resize.
			processQueue();
			int hashCode=getHashCode(queryType,distinct,answerVariables,queryFormula,orderVariables,offset,limit,deleteAtoms,insertAtoms);
			int index=getIndexFor(hashCode,m_entries.length);
			Entry<Query> previous=null;
			Entry<Query> entry=m_entries[index];
			while (entry!=null) {
				if (hashCode==entry.m_hashCode) {
					Query result=entry.get();
					// Unlink entries whose query has been garbage collected
					if (result==null) {
						if (previous==null)
							m_entries[index]=entry.m_next;
						else
							previous.m_next=entry.m_next;
						--m_size;
						entry=entry.m_next;
						continue;
					}
					else if (equal(result,queryType,distinct,answerVariables,queryFormula,orderVariables,offset,limit,deleteAtoms,insertAtoms)) 
						return result;
				}
				previous=entry;
				entry=entry.m_next;
			}
			// The new entry goes at the head of its bucket, and a resize may happen only after the
			// size has been increased.
			Query result=new Query(queryType,distinct,answerVariables,queryFormula,orderVariables,offset,limit,deleteAtoms,insertAtoms);
			entry=new Entry<>(result,m_referenceQueue,hashCode,m_entries[index]);
			m_entries[index]=entry;
			++m_size;
			ensureResized();
			return result;
		}
		
		protected boolean equal(Query query,QueryType queryType,boolean distinct,List<Variable> answerVariables,Formula queryFormula,List<OrderBy> orderVariables,long offset,long limit,List<Atom> deleteAtoms,List<Atom> insertAtoms) {
			// Cheap scalar and length checks come first, so the element-by-element comparisons run
			// only for likely matches and see equal lengths.
			return query.m_queryType==queryType && 
					query.m_distinct==distinct && 
					query.m_answerVariables.m_elements.length==answerVariables.size() &&
					query.m_queryFormula.equals(queryFormula) &&
					query.m_orderVariables.m_elements.length==orderVariables.size() &&
					query.m_offset==offset && 
					query.m_limit==limit && 
					query.m_deletePattern.m_elements.length==deleteAtoms.size() &&
					query.m_insertPattern.m_elements.length==insertAtoms.size() &&
					equals(query.m_answerVariables.m_elements,answerVariables) &&
					orderByEquals(query.m_orderVariables.m_elements,orderVariables) &&
					equals(query.m_deletePattern.m_elements,deleteAtoms) &&
					equals(query.m_insertPattern.m_elements,insertAtoms);
		}
		
		protected int getHashCode(QueryType queryType,boolean distinct,List<Variable> answerVariables,Formula queryFormula,List<OrderBy> orderVariables,long offset,long limit,List<Atom> deleteAtoms,List<Atom> insertAtoms) {
			int hashCode=queryType.hashCode();
			hashCode=hashCode*31+(distinct?1:0);
			// The factor 31 is applied before the answer variables but not before the other lists.
			// This is harmless, but the same mix must be kept in step with equal.
			hashCode=hashCode(hashCode*31,answerVariables);
			hashCode=hashCode*31+queryFormula.hashCode();
			hashCode=hashCode(hashCode,orderVariables);
			hashCode=hashCode*31+Long.hashCode(offset);
			hashCode=hashCode*31+Long.hashCode(limit);
			hashCode=hashCode(hashCode,deleteAtoms);
			hashCode=hashCode(hashCode,insertAtoms);
			return hashCode;
		}
		
	}
	
	protected final static QueryInterningManager s_interningManager=new QueryInterningManager();

	/**
	 * Describes an ordering variable of a query; the variable is ordered either ascending or descending.
	 */
	public static class OrderBy {

		protected final Variable m_variable;
		protected final QueryOrder m_queryOrder;
		
		public final static OrderBy[] NO_ORDER_BYS=new OrderBy[0];
		
		public OrderBy(Variable variable,QueryOrder queryOrder) {
			super();
			m_variable=variable;
			m_queryOrder=queryOrder;
		}
		
		public Variable getVariable() {
			return m_variable;
		}
		
		public QueryOrder getQueryOrder() {
			return m_queryOrder;
		}
		
		@Override
		public boolean equals(Object object) {
			if (this==object)
				return true;
			else if (!(object instanceof OrderBy))
				return false;
			else
				return m_variable.equals(((OrderBy)object).m_variable) && m_queryOrder.equals(((OrderBy)object).m_queryOrder);
		}
		
		@Override
		public int hashCode() {
			// This matches equals, which compares the variable and the order.
			return m_variable.hashCode()*7+m_queryOrder.hashCode();
		}
		
	}
	
}
