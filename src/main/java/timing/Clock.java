package timing;

public interface Clock {
}
