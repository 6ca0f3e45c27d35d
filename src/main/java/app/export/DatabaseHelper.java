package app.export;

public class DatabaseHelper {
}
