package app.run.dao

/** The run DAO as the helpers of this package name it. */
typealias RunDao2 = com.example.relay_apk.db.RunDao
