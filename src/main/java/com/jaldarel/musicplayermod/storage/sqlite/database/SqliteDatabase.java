package com.jaldarel.musicplayermod.storage.sqlite.database;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Owns one SQLite connection, used only on a single worker thread, so all work runs one piece at
 * a time in submission order. The connection is opened as the worker's first task; if opening
 * fails, every later piece of work fails with that error.
 */
public final class SqliteDatabase {

    private final Path databasePath;
    private final ExecutorService executor;
    private final CompletableFuture<Connection> connection;

    public SqliteDatabase(Path databasePath) {
        this.databasePath = Objects.requireNonNull(databasePath, "databasePath");
        // A single daemon thread keeps work in order and never keeps the JVM alive.
        this.executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "JaldaRel-Sqlite");
            thread.setDaemon(true);
            return thread;
        });
        this.connection = CompletableFuture.supplyAsync(this::open, executor);
    }

    public Path databasePath() {
        return databasePath;
    }

    /**
     * Runs the work on the worker thread. A SQLException fails the stage with
     * SqliteStorageException.
     */
    public <T> CompletionStage<T> submit(SqliteWork<T> work) {
        Objects.requireNonNull(work, "work");
        return CompletableFuture.supplyAsync(() -> {
            try {
                // The open task ran first on this thread, so the connection is already settled.
                return work.execute(connection.join());
            } catch (SQLException failure) {
                throw new SqliteStorageException("SQLite work failed on " + databasePath, failure);
            }
        }, executor);
    }

    /**
     * Commits the work's writes together, or rolls all of them back when it fails. The caller's
     * commit mode is restored afterwards.
     */
    public <T> T inTransaction(Connection transaction, SqliteWork<T> work) throws SQLException {
        Objects.requireNonNull(transaction, "transaction");
        Objects.requireNonNull(work, "work");
        boolean previousAutoCommit = transaction.getAutoCommit();
        transaction.setAutoCommit(false);
        try {
            T result = work.execute(transaction);
            transaction.commit();
            return result;
        } catch (SQLException | RuntimeException failure) {
            try {
                transaction.rollback();
            } catch (SQLException rollbackFailure) {
                failure.addSuppressed(rollbackFailure);
            }
            throw failure;
        } finally {
            transaction.setAutoCommit(previousAutoCommit);
        }
    }

    /**
     * Closes the connection after the work already submitted, then stops the worker.
     */
    public CompletionStage<Void> closeAsync() {
        CompletableFuture<Void> closing = CompletableFuture.runAsync(() -> {
            // A database that failed to open holds no connection.
            if (connection.isCompletedExceptionally()) {
                return;
            }
            try {
                connection.join().close();
            } catch (SQLException failure) {
                throw new SqliteStorageException("Unable to close SQLite database " + databasePath, failure);
            }
        }, executor);
        executor.shutdown();
        return closing;
    }

    private Connection open() {
        try {
            Path parent = databasePath.toAbsolutePath().getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            Connection opened = DriverManager.getConnection("jdbc:sqlite:" + databasePath);
            try {
                try (Statement statement = opened.createStatement()) {
                    statement.execute("PRAGMA foreign_keys = ON");
                }
                SqliteMigrations.migrate(opened);
                SqliteIntegrityValidator.validateAndRepair(opened);
                return opened;
            } catch (SQLException | RuntimeException failure) {
                try {
                    opened.close();
                } catch (SQLException closeFailure) {
                    failure.addSuppressed(closeFailure);
                }
                throw failure;
            }
        } catch (IOException | SQLException failure) {
            throw new SqliteStorageException("Unable to open SQLite database " + databasePath, failure);
        }
    }
}
