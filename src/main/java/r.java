final class r {
}
