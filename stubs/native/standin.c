/*
 * Stand-in for the native engine library (libRDFox.so): a JNI forwarder, not the engine.
 *
 * Each native method of tech.pelnevan.jrdfox.local.* that a job reaches is defined here and only
 * forwards its arguments unchanged to the static Java method of the same name, parameters and
 * return type in a class of the Java stand-in (package enginestandin, stubs/src/main/java), and
 * returns its result. A Java exception thrown there stays pending and so reaches the caller; when
 * the class or method does not exist (yet), the NoClassDefFoundError or NoSuchMethodError of the
 * lookup stays pending in the same way. The build compiles this file with gcc into
 * target/test-classes/tech/pelnevan/jrdfox/lib-linux/libRDFox.so (see pom.xml).
 */
#include <jni.h>

/* Finds the stand-in's static method; NULL (with an exception pending) when there is none. */
static jmethodID lookup(JNIEnv *env, const char *className, const char *name, const char *signature, jclass *target) {
  *target = (*env)->FindClass(env, className);
  if (*target == NULL)
    return NULL;
  return (*env)->GetStaticMethodID(env, *target, name, signature);
}

/* The JNI parameter list of a forwarder: the environment and class, then the native's own. */
#define PARAMETERS(...) (JNIEnv *env, jclass self, ##__VA_ARGS__)

/* A forwarder of CLASS.NAME that returns a TYPE, got from CallStatic<KIND>Method. */
#define FORWARD(TYPE, KIND, CLASS, NAME, TARGET, SIGNATURE, DECLARATION, ...)                      \
  JNIEXPORT TYPE JNICALL Java_tech_pelnevan_jrdfox_local_##CLASS##_##NAME PARAMETERS DECLARATION { \
    jclass target;                                                                                 \
    jmethodID method = lookup(env, "enginestandin/" #TARGET, #NAME, SIGNATURE, &target);           \
    if (method == NULL)                                                                            \
      return (TYPE) 0;                                                                             \
    return (*env)->CallStatic##KIND##Method(env, target, method, ##__VA_ARGS__);                   \
  }

/* A forwarder of a void native; SUFFIX is JNI's long-name suffix of an overloaded one. */
#define FORWARD_VOID_OVERLOAD(CLASS, NAME, SUFFIX, TARGET, SIGNATURE, DECLARATION, ...)                    \
  JNIEXPORT void JNICALL Java_tech_pelnevan_jrdfox_local_##CLASS##_##NAME##SUFFIX PARAMETERS DECLARATION { \
    jclass target;                                                                                         \
    jmethodID method = lookup(env, "enginestandin/" #TARGET, #NAME, SIGNATURE, &target);                   \
    if (method != NULL)                                                                                    \
      (*env)->CallStaticVoidMethod(env, target, method, ##__VA_ARGS__);                                    \
  }

#define FORWARD_VOID(CLASS, NAME, ...) FORWARD_VOID_OVERLOAD(CLASS, NAME, , __VA_ARGS__)

/*
 * The forwarders, one per native, in the order of their declarations: native class, method, target
 * class in enginestandin, the method's type descriptor (as javap -s prints it), the parameters and
 * the arguments. The suffixes of overloaded natives are the long names that javac -h prints.
 */

/* LocalServer */
FORWARD(jlong, Long, LocalServer, nCreate, ServerNatives, "([Ljava/lang/String;)J",
  (jobjectArray a0), a0)
FORWARD(jobjectArray, Object, LocalServer, nStart, ServerNatives, "(J)[Ljava/lang/String;",
  (jlong a0), a0)
FORWARD(jlong, Long, LocalServer, nGetNumberOfRoles, ServerNatives, "(J)J",
  (jlong a0), a0)
FORWARD_VOID(LocalServer, nCreateFirstRole, ServerNatives, "(JLjava/lang/String;Ljava/lang/String;)V",
  (jlong a0, jstring a1, jstring a2), a0, a1, a2)
FORWARD_VOID(LocalServer, nClose, ServerNatives, "(J)V",
  (jlong a0), a0)
FORWARD(jlong, Long, LocalServer, nNewServerConnection, ServerNatives, "(JLjava/lang/String;Ljava/lang/String;)J",
  (jlong a0, jstring a1, jstring a2), a0, a1, a2)
FORWARD(jlong, Long, LocalServer, nNewDataStoreConnection, ServerNatives, "(JLjava/lang/String;Ljava/lang/String;Ljava/lang/String;)J",
  (jlong a0, jstring a1, jstring a2, jstring a3), a0, a1, a2, a3)

/* LocalServerConnection */
FORWARD_VOID(LocalServerConnection, nClose, ServerConnectionNatives, "(J)V",
  (jlong a0), a0)
FORWARD(jlong, Long, LocalServerConnection, nDuplicate, ServerConnectionNatives, "(J)J",
  (jlong a0), a0)
FORWARD_VOID(LocalServerConnection, nInterrupt, ServerConnectionNatives, "(J)V",
  (jlong a0), a0)
FORWARD(jstring, Object, LocalServerConnection, nGetRoleName, ServerConnectionNatives, "(J)Ljava/lang/String;",
  (jlong a0), a0)
FORWARD_VOID(LocalServerConnection, nCheckPassword, ServerConnectionNatives, "(JLjava/lang/String;)V",
  (jlong a0, jstring a1), a0, a1)
FORWARD(jobjectArray, Object, LocalServerConnection, nDescribeServer, ServerConnectionNatives, "(J)[Ljava/lang/String;",
  (jlong a0), a0)
FORWARD(jint, Int, LocalServerConnection, nGetNumberOfThreads, ServerConnectionNatives, "(J)I",
  (jlong a0), a0)
FORWARD_VOID(LocalServerConnection, nSetNumberOfThreads, ServerConnectionNatives, "(JI)V",
  (jlong a0, jint a1), a0, a1)
FORWARD(jobject, Object, LocalServerConnection, nGetComponentInfo, ServerConnectionNatives, "(JZ)Ltech/pelnevan/jrdfox/client/ComponentInfo;",
  (jlong a0, jboolean a1), a0, a1)
FORWARD(jobjectArray, Object, LocalServerConnection, nListDataStores, ServerConnectionNatives, "(J)[Ljava/lang/String;",
  (jlong a0), a0)
FORWARD(jboolean, Boolean, LocalServerConnection, nContainsDataStore, ServerConnectionNatives, "(JLjava/lang/String;)Z",
  (jlong a0, jstring a1), a0, a1)
FORWARD_VOID(LocalServerConnection, nCreateDataStore, ServerConnectionNatives, "(JLjava/lang/String;[Ljava/lang/String;)V",
  (jlong a0, jstring a1, jobjectArray a2), a0, a1, a2)
FORWARD_VOID(LocalServerConnection, nLoadDataStoreFromBinaryFormatStream, BinaryFormatNatives, "(JLjava/lang/String;Ljava/io/InputStream;)V",
  (jlong a0, jstring a1, jobject a2), a0, a1, a2)
FORWARD_VOID(LocalServerConnection, nLoadDataStoreFromBinaryFormatFile, BinaryFormatNatives, "(JLjava/lang/String;Ljava/lang/String;)V",
  (jlong a0, jstring a1, jstring a2), a0, a1, a2)
FORWARD_VOID(LocalServerConnection, nLoadDataStoreFromBinaryFormatStreamOverride, BinaryFormatNatives, "(JLjava/lang/String;Ljava/io/InputStream;[Ljava/lang/String;)V",
  (jlong a0, jstring a1, jobject a2, jobjectArray a3), a0, a1, a2, a3)
FORWARD_VOID(LocalServerConnection, nLoadDataStoreFromBinaryFormatFileOverride, BinaryFormatNatives, "(JLjava/lang/String;Ljava/lang/String;[Ljava/lang/String;)V",
  (jlong a0, jstring a1, jstring a2, jobjectArray a3), a0, a1, a2, a3)
FORWARD_VOID_OVERLOAD(LocalServerConnection, nSaveDataStoreToBinaryFormatStream, __JLjava_lang_String_2Ljava_io_OutputStream_2I, BinaryFormatNatives, "(JLjava/lang/String;Ljava/io/OutputStream;I)V",
  (jlong a0, jstring a1, jobject a2, jint a3), a0, a1, a2, a3)
FORWARD_VOID_OVERLOAD(LocalServerConnection, nSaveDataStoreToBinaryFormatStream, __JLjava_lang_String_2Ljava_lang_String_2JLjava_io_OutputStream_2I, BinaryFormatNatives, "(JLjava/lang/String;Ljava/lang/String;JLjava/io/OutputStream;I)V",
  (jlong a0, jstring a1, jstring a2, jlong a3, jobject a4, jint a5), a0, a1, a2, a3, a4, a5)
FORWARD_VOID_OVERLOAD(LocalServerConnection, nSaveDataStoreToBinaryFormatFile, __JLjava_lang_String_2Ljava_lang_String_2I, BinaryFormatNatives, "(JLjava/lang/String;Ljava/lang/String;I)V",
  (jlong a0, jstring a1, jstring a2, jint a3), a0, a1, a2, a3)
FORWARD_VOID_OVERLOAD(LocalServerConnection, nSaveDataStoreToBinaryFormatFile, __JLjava_lang_String_2Ljava_lang_String_2JLjava_lang_String_2I, BinaryFormatNatives, "(JLjava/lang/String;Ljava/lang/String;JLjava/lang/String;I)V",
  (jlong a0, jstring a1, jstring a2, jlong a3, jstring a4, jint a5), a0, a1, a2, a3, a4, a5)
FORWARD_VOID_OVERLOAD(LocalServerConnection, nDeleteDataStore, __JLjava_lang_String_2, ServerConnectionNatives, "(JLjava/lang/String;)V",
  (jlong a0, jstring a1), a0, a1)
FORWARD_VOID_OVERLOAD(LocalServerConnection, nDeleteDataStore, __JLjava_lang_String_2Ljava_lang_String_2J, ServerConnectionNatives, "(JLjava/lang/String;Ljava/lang/String;J)V",
  (jlong a0, jstring a1, jstring a2, jlong a3), a0, a1, a2, a3)
FORWARD(jlong, Long, LocalServerConnection, nNewDataStoreConnection, ServerConnectionNatives, "(JLjava/lang/String;)J",
  (jlong a0, jstring a1), a0, a1)
FORWARD(jobjectArray, Object, LocalServerConnection, nListRoles, ServerConnectionNatives, "(J)[Ljava/lang/String;",
  (jlong a0), a0)
FORWARD_VOID(LocalServerConnection, nCreateRole, ServerConnectionNatives, "(JLjava/lang/String;Ljava/lang/String;Z)V",
  (jlong a0, jstring a1, jstring a2, jboolean a3), a0, a1, a2, a3)
FORWARD_VOID(LocalServerConnection, nDeleteRole, ServerConnectionNatives, "(JLjava/lang/String;)V",
  (jlong a0, jstring a1), a0, a1)
FORWARD_VOID(LocalServerConnection, nChangeRolePassword, ServerConnectionNatives, "(JLjava/lang/String;Ljava/lang/String;)V",
  (jlong a0, jstring a1, jstring a2), a0, a1, a2)
FORWARD(jstring, Object, LocalServerConnection, nGetRolePasswordHash, ServerConnectionNatives, "(JLjava/lang/String;)Ljava/lang/String;",
  (jlong a0, jstring a1), a0, a1)
FORWARD(jobjectArray, Object, LocalServerConnection, nListRoleMemberships, ServerConnectionNatives, "(JLjava/lang/String;)[Ljava/lang/String;",
  (jlong a0, jstring a1), a0, a1)
FORWARD(jobjectArray, Object, LocalServerConnection, nListRoleMembers, ServerConnectionNatives, "(JLjava/lang/String;)[Ljava/lang/String;",
  (jlong a0, jstring a1), a0, a1)
FORWARD(jboolean, Boolean, LocalServerConnection, nIsMemberOf, ServerConnectionNatives, "(JLjava/lang/String;Ljava/lang/String;)Z",
  (jlong a0, jstring a1, jstring a2), a0, a1, a2)
FORWARD_VOID(LocalServerConnection, nGrantRole, ServerConnectionNatives, "(JLjava/lang/String;Ljava/lang/String;)V",
  (jlong a0, jstring a1, jstring a2), a0, a1, a2)
FORWARD_VOID(LocalServerConnection, nRevokeRole, ServerConnectionNatives, "(JLjava/lang/String;Ljava/lang/String;)V",
  (jlong a0, jstring a1, jstring a2), a0, a1, a2)
FORWARD(jobject, Object, LocalServerConnection, nListPrivileges, ServerConnectionNatives, "(JLjava/lang/String;)Ljava/util/Map;",
  (jlong a0, jstring a1), a0, a1)
FORWARD_VOID(LocalServerConnection, nGrantPrivileges, ServerConnectionNatives, "(JLjava/lang/String;Ljava/lang/String;B)V",
  (jlong a0, jstring a1, jstring a2, jbyte a3), a0, a1, a2, a3)
FORWARD_VOID(LocalServerConnection, nRevokePrivileges, ServerConnectionNatives, "(JLjava/lang/String;Ljava/lang/String;B)V",
  (jlong a0, jstring a1, jstring a2, jbyte a3), a0, a1, a2, a3)

/* LocalDataStoreConnection */
FORWARD_VOID(LocalDataStoreConnection, nClose, DataStoreConnectionNatives, "(J)V",
  (jlong a0), a0)
FORWARD(jlong, Long, LocalDataStoreConnection, nGetLockTimeout, DataStoreConnectionNatives, "(J)J",
  (jlong a0), a0)
FORWARD_VOID(LocalDataStoreConnection, nSetLockTimeout, DataStoreConnectionNatives, "(JJ)V",
  (jlong a0, jlong a1), a0, a1)
FORWARD(jlong, Long, LocalDataStoreConnection, nDuplicate, DataStoreConnectionNatives, "(J)J",
  (jlong a0), a0)
FORWARD_VOID(LocalDataStoreConnection, nInterrupt, DataStoreConnectionNatives, "(J)V",
  (jlong a0), a0)
FORWARD(jstring, Object, LocalDataStoreConnection, nGetRoleName, DataStoreConnectionNatives, "(J)Ljava/lang/String;",
  (jlong a0), a0)
FORWARD_VOID(LocalDataStoreConnection, nCheckPassword, DataStoreConnectionNatives, "(JLjava/lang/String;)V",
  (jlong a0, jstring a1), a0, a1)
FORWARD(jobjectArray, Object, LocalDataStoreConnection, nDescribeDataStore, DataStoreConnectionNatives, "(J[I[Ljava/lang/String;[J[Z[Z[I)[Ljava/lang/String;",
  (jlong a0, jintArray a1, jobjectArray a2, jlongArray a3, jbooleanArray a4, jbooleanArray a5, jintArray a6), a0, a1, a2, a3, a4, a5, a6)
FORWARD(jlong, Long, LocalDataStoreConnection, nGetDataStoreVersion, DataStoreConnectionNatives, "(J)J",
  (jlong a0), a0)
FORWARD(jobject, Object, LocalDataStoreConnection, nGetComponentInfo, DataStoreConnectionNatives, "(JZ)Ltech/pelnevan/jrdfox/client/ComponentInfo;",
  (jlong a0, jboolean a1), a0, a1)
FORWARD(jobjectArray, Object, LocalDataStoreConnection, nListTupleTables, TupleTableNatives, "(J)[Ltech/pelnevan/jrdfox/client/TupleTableInfo;",
  (jlong a0), a0)
FORWARD(jboolean, Boolean, LocalDataStoreConnection, nContainsTupleTable, TupleTableNatives, "(JLjava/lang/String;)Z",
  (jlong a0, jstring a1), a0, a1)
FORWARD_VOID(LocalDataStoreConnection, nCreateTupleTable, TupleTableNatives, "(JLjava/lang/String;[Ljava/lang/String;)V",
  (jlong a0, jstring a1, jobjectArray a2), a0, a1, a2)
FORWARD_VOID(LocalDataStoreConnection, nDeleteTupleTable, TupleTableNatives, "(JLjava/lang/String;)V",
  (jlong a0, jstring a1), a0, a1)
FORWARD(jobject, Object, LocalDataStoreConnection, nDescribeTupleTable, TupleTableNatives, "(JLjava/lang/String;)Ltech/pelnevan/jrdfox/client/TupleTableInfo;",
  (jlong a0, jstring a1), a0, a1)
FORWARD(jobjectArray, Object, LocalDataStoreConnection, nListDataSources, TupleTableNatives, "(J)[Ltech/pelnevan/jrdfox/client/DataSourceInfo;",
  (jlong a0), a0)
FORWARD(jboolean, Boolean, LocalDataStoreConnection, nContainsDataSource, TupleTableNatives, "(JLjava/lang/String;)Z",
  (jlong a0, jstring a1), a0, a1)
FORWARD_VOID(LocalDataStoreConnection, nRegisterDataSource, TupleTableNatives, "(JLjava/lang/String;[Ljava/lang/String;)V",
  (jlong a0, jstring a1, jobjectArray a2), a0, a1, a2)
FORWARD_VOID(LocalDataStoreConnection, nDeregisterDataSource, TupleTableNatives, "(JLjava/lang/String;)V",
  (jlong a0, jstring a1), a0, a1)
FORWARD(jobject, Object, LocalDataStoreConnection, nDescribeDataSource, TupleTableNatives, "(JLjava/lang/String;)Ltech/pelnevan/jrdfox/client/DataSourceInfo;",
  (jlong a0, jstring a1), a0, a1)
FORWARD(jobjectArray, Object, LocalDataStoreConnection, nListDataSourceTables, TupleTableNatives, "(JLjava/lang/String;)[Ltech/pelnevan/jrdfox/client/DataSourceTableInfo;",
  (jlong a0, jstring a1), a0, a1)
FORWARD(jboolean, Boolean, LocalDataStoreConnection, nContainsDataSourceTable, TupleTableNatives, "(JLjava/lang/String;Ljava/lang/String;)Z",
  (jlong a0, jstring a1, jstring a2), a0, a1, a2)
FORWARD(jobject, Object, LocalDataStoreConnection, nDescribeDataSourceTable, TupleTableNatives, "(JLjava/lang/String;Ljava/lang/String;)Ltech/pelnevan/jrdfox/client/DataSourceTableInfo;",
  (jlong a0, jstring a1, jstring a2), a0, a1, a2)
FORWARD(jobjectArray, Object, LocalDataStoreConnection, nGetDataSourceTableData, TupleTableNatives, "(JLjava/lang/String;Ljava/lang/String;I)[Ljava/lang/Object;",
  (jlong a0, jstring a1, jstring a2, jint a3), a0, a1, a2, a3)
FORWARD(jobjectArray, Object, LocalDataStoreConnection, nListStatistics, TupleTableNatives, "(J)[Ltech/pelnevan/jrdfox/client/StatisticsInfo;",
  (jlong a0), a0)
FORWARD(jboolean, Boolean, LocalDataStoreConnection, nContainsStatistics, TupleTableNatives, "(JLjava/lang/String;)Z",
  (jlong a0, jstring a1), a0, a1)
FORWARD_VOID(LocalDataStoreConnection, nCreateStatistics, TupleTableNatives, "(JLjava/lang/String;[Ljava/lang/String;)V",
  (jlong a0, jstring a1, jobjectArray a2), a0, a1, a2)
FORWARD_VOID(LocalDataStoreConnection, nDeleteStatistics, TupleTableNatives, "(JLjava/lang/String;)V",
  (jlong a0, jstring a1), a0, a1)
FORWARD(jobject, Object, LocalDataStoreConnection, nDescribeStatistics, TupleTableNatives, "(JLjava/lang/String;)Ltech/pelnevan/jrdfox/client/StatisticsInfo;",
  (jlong a0, jstring a1), a0, a1)
FORWARD_VOID(LocalDataStoreConnection, nUpdateStatisticsAll, TupleTableNatives, "(J)V",
  (jlong a0), a0)
FORWARD_VOID(LocalDataStoreConnection, nUpdateStatisticsOne, TupleTableNatives, "(JLjava/lang/String;)V",
  (jlong a0, jstring a1), a0, a1)
FORWARD_VOID(LocalDataStoreConnection, nSetTransactionMustMatchDataStoreVersion, DataStoreConnectionNatives, "(JJ)V",
  (jlong a0, jlong a1), a0, a1)
FORWARD(jlong, Long, LocalDataStoreConnection, nGetTransactionMustMatchDataStoreVersion, DataStoreConnectionNatives, "(J)J",
  (jlong a0), a0)
FORWARD_VOID(LocalDataStoreConnection, nSetTransactionMustNotMatchDataStoreVersion, DataStoreConnectionNatives, "(JJ)V",
  (jlong a0, jlong a1), a0, a1)
FORWARD(jlong, Long, LocalDataStoreConnection, nGetTransactionMustNotMatchDataStoreVersion, DataStoreConnectionNatives, "(J)J",
  (jlong a0), a0)
FORWARD(jlong, Long, LocalDataStoreConnection, nGetLastTransactionDataStoreVersion, DataStoreConnectionNatives, "(J)J",
  (jlong a0), a0)
FORWARD(jint, Int, LocalDataStoreConnection, nGetTransactionState, DataStoreConnectionNatives, "(J)I",
  (jlong a0), a0)
FORWARD(jboolean, Boolean, LocalDataStoreConnection, nTransactionRequiresRollback, DataStoreConnectionNatives, "(J)Z",
  (jlong a0), a0)
FORWARD_VOID(LocalDataStoreConnection, nBeginTransaction, DataStoreConnectionNatives, "(JI)V",
  (jlong a0, jint a1), a0, a1)
FORWARD_VOID(LocalDataStoreConnection, nCommitTransaction, DataStoreConnectionNatives, "(J)V",
  (jlong a0), a0)
FORWARD_VOID(LocalDataStoreConnection, nRollbackTransaction, DataStoreConnectionNatives, "(J)V",
  (jlong a0), a0)
FORWARD_VOID(LocalDataStoreConnection, nClear, DataStoreConnectionNatives, "(J)V",
  (jlong a0), a0)
FORWARD_VOID(LocalDataStoreConnection, nClearFactsKeepRulesAxioms, DataStoreConnectionNatives, "(J)V",
  (jlong a0), a0)
FORWARD_VOID(LocalDataStoreConnection, nClearRulesAxiomsExplicateFacts, RuleNatives, "(J)V",
  (jlong a0), a0)
FORWARD_VOID(LocalDataStoreConnection, nCompact, DataStoreConnectionNatives, "(J)V",
  (jlong a0), a0)
FORWARD_VOID(LocalDataStoreConnection, nExportDataStream, ImportNatives, "(JLtech/pelnevan/jrdfox/Prefixes;Ljava/io/OutputStream;Ljava/lang/String;[Ljava/lang/String;)V",
  (jlong a0, jobject a1, jobject a2, jstring a3, jobjectArray a4), a0, a1, a2, a3, a4)
FORWARD_VOID(LocalDataStoreConnection, nExportDataFile, ImportNatives, "(JLtech/pelnevan/jrdfox/Prefixes;Ljava/lang/String;Ljava/lang/String;[Ljava/lang/String;)V",
  (jlong a0, jobject a1, jstring a2, jstring a3, jobjectArray a4), a0, a1, a2, a3, a4)
FORWARD(jobject, Object, LocalDataStoreConnection, nImportDataOne, ImportNatives, "(JLjava/lang/String;ILtech/pelnevan/jrdfox/Prefixes;Ltech/pelnevan/jrdfox/client/InputSourceFactory;Ljava/lang/String;Ltech/pelnevan/jrdfox/client/ImportNotificationMonitor;)Ltech/pelnevan/jrdfox/client/ImportResult;",
  (jlong a0, jstring a1, jint a2, jobject a3, jobject a4, jstring a5, jobject a6), a0, a1, a2, a3, a4, a5, a6)
FORWARD(jobject, Object, LocalDataStoreConnection, nImportDataMany, ImportNatives, "(JLjava/lang/String;ILtech/pelnevan/jrdfox/Prefixes;[Ltech/pelnevan/jrdfox/client/InputSourceFactory;Ljava/lang/String;Ltech/pelnevan/jrdfox/client/ImportNotificationMonitor;)Ltech/pelnevan/jrdfox/client/ImportResult;",
  (jlong a0, jstring a1, jint a2, jobject a3, jobjectArray a4, jstring a5, jobject a6), a0, a1, a2, a3, a4, a5, a6)
FORWARD(jobject, Object, LocalDataStoreConnection, nImportAxiomsFromTriples, RuleNatives, "(JLjava/lang/String;ZLjava/lang/String;ILtech/pelnevan/jrdfox/client/ImportNotificationMonitor;)Ltech/pelnevan/jrdfox/client/ImportResult;",
  (jlong a0, jstring a1, jboolean a2, jstring a3, jint a4, jobject a5), a0, a1, a2, a3, a4, a5)
FORWARD(jobjectArray, Object, LocalDataStoreConnection, nListRules, RuleNatives, "(J)[Ljava/lang/Object;",
  (jlong a0), a0)
FORWARD(jlong, Long, LocalDataStoreConnection, nAddDeleteRules, RuleNatives, "(JILjava/lang/String;)J",
  (jlong a0, jint a1, jstring a2), a0, a1, a2)
FORWARD_VOID(LocalDataStoreConnection, nRecompileRules, RuleNatives, "(J)V",
  (jlong a0), a0)
FORWARD(jboolean, Boolean, LocalDataStoreConnection, nRequiresIncrementalReasoning, RuleNatives, "(J)Z",
  (jlong a0), a0)
FORWARD_VOID(LocalDataStoreConnection, nUpdateMaterialization, RuleNatives, "(J)V",
  (jlong a0), a0)
FORWARD_VOID(LocalDataStoreConnection, nRecomputeMaterialization, RuleNatives, "(J)V",
  (jlong a0), a0)
FORWARD(jlongArray, Object, LocalDataStoreConnection, nCreateCursor, QueryNatives, "(JLjava/lang/String;Ltech/pelnevan/jrdfox/Prefixes;Ljava/lang/String;[Ljava/lang/String;I)[J",
  (jlong a0, jstring a1, jobject a2, jstring a3, jobjectArray a4, jint a5), a0, a1, a2, a3, a4, a5)
FORWARD(jobject, Object, LocalDataStoreConnection, nEvaluateQuery, QueryNatives, "(JLjava/lang/String;Ltech/pelnevan/jrdfox/Prefixes;Ljava/lang/String;[Ljava/lang/String;Ltech/pelnevan/jrdfox/local/LocalQueryAnswerMonitor;)Ltech/pelnevan/jrdfox/client/StatementResult;",
  (jlong a0, jstring a1, jobject a2, jstring a3, jobjectArray a4, jobject a5), a0, a1, a2, a3, a4, a5)
FORWARD(jobject, Object, LocalDataStoreConnection, nEvaluateUpdate, QueryNatives, "(JLjava/lang/String;Ltech/pelnevan/jrdfox/Prefixes;Ljava/lang/String;[Ljava/lang/String;)Ltech/pelnevan/jrdfox/client/StatementResult;",
  (jlong a0, jstring a1, jobject a2, jstring a3, jobjectArray a4), a0, a1, a2, a3, a4)
FORWARD(jobject, Object, LocalDataStoreConnection, nEvaluateStatementStream, QueryNatives, "(JLjava/lang/String;Ltech/pelnevan/jrdfox/Prefixes;Ljava/lang/String;[Ljava/lang/String;Ljava/io/OutputStream;Ljava/lang/String;)Ltech/pelnevan/jrdfox/client/StatementResult;",
  (jlong a0, jstring a1, jobject a2, jstring a3, jobjectArray a4, jobject a5, jstring a6), a0, a1, a2, a3, a4, a5, a6)
FORWARD(jobject, Object, LocalDataStoreConnection, nEvaluateStatementFile, QueryNatives, "(JLjava/lang/String;Ltech/pelnevan/jrdfox/Prefixes;Ljava/lang/String;[Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ltech/pelnevan/jrdfox/client/StatementResult;",
  (jlong a0, jstring a1, jobject a2, jstring a3, jobjectArray a4, jstring a5, jstring a6), a0, a1, a2, a3, a4, a5, a6)
FORWARD(jlong, Long, LocalDataStoreConnection, nGetFirstUserResourceID, DataStoreConnectionNatives, "()J",
  ())
FORWARD_VOID(LocalDataStoreConnection, nGetWellKnownResources, DataStoreConnectionNatives, "([Ljava/lang/String;[S)V",
  (jobjectArray a0, jshortArray a1), a0, a1)
FORWARD(jlong, Long, LocalDataStoreConnection, nGetDictionaryVersion, DataStoreConnectionNatives, "(J)J",
  (jlong a0), a0)
FORWARD(jint, Int, LocalDataStoreConnection, nResolveResourceValues, QueryNatives, "(JJ[JII[CI[J)I",
  (jlong a0, jlong a1, jlongArray a2, jint a3, jint a4, jcharArray a5, jint a6, jlongArray a7), a0, a1, a2, a3, a4, a5, a6, a7)

/* LocalCursor */
FORWARD_VOID(LocalCursor, nClose, CursorNatives, "(JJ)V",
  (jlong a0, jlong a1), a0, a1)
FORWARD(jint, Int, LocalCursor, nOpen, CursorNatives, "(J[J[JJJ)I",
  (jlong a0, jlongArray a1, jlongArray a2, jlong a3, jlong a4), a0, a1, a2, a3, a4)
FORWARD(jboolean, Boolean, LocalCursor, nCanAdvance, CursorNatives, "(J)Z",
  (jlong a0), a0)
FORWARD(jint, Int, LocalCursor, nAdvance, CursorNatives, "(J[J[JJJ)I",
  (jlong a0, jlongArray a1, jlongArray a2, jlong a3, jlong a4), a0, a1, a2, a3, a4)
FORWARD_VOID(LocalCursor, nStop, CursorNatives, "(J)V",
  (jlong a0), a0)
